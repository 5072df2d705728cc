/*
 * Decides whether an account name and password pair is accepted.
 */
package com.caldalix.cas.client.validation;

public interface IAccountValidate {
    boolean validateAccount(String accountName, String password);
}
