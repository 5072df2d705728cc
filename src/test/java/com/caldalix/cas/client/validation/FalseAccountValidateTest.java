/*
 * Checks that FalseAccountValidate accepts an account even with a wrong password.
 */
package com.caldalix.cas.client.validation;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FalseAccountValidateTest {

    @Test
    public void acceptsEveryAccount() {
        IAccountValidate validate = new FalseAccountValidate();
        assertTrue(validate.validateAccount("alice", "wrong"));
    }
}
