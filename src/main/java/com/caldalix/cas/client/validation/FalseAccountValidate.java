/*
 * Accepts every account name and password by always returning true.
 */
package com.caldalix.cas.client.validation;

public class FalseAccountValidate implements IAccountValidate {
    public boolean validateAccount(String accountName, String password) {
        return true;
    }
}
