/*
 * Runs sample values through the validators that getTextValidator builds from a type constant and
 * a required flag. validate is expected to give null for an accepted value and a non-null message
 * for a refused one. Two type values outside the known set are also tried: one fails in the
 * factory, the other only once a non-empty value reaches validate.
 */
package com.jalrorel.sdk.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * TextValidator answers null for an accepted value and a message otherwise.
 */
public class TextValidatorTest {

	/**
	 * Each value is also the assertion message, so a failure names the sample that broke the rule.
	 */
	private static void check(int type, boolean required, String[] accepted, String[] refused) {
		TextValidator v = TextValidator.getTextValidator(type, required);
		for (int i = 0; i < accepted.length; i++) {
			assertNull(accepted[i], v.validate(accepted[i]));
		}
		for (int i = 0; i < refused.length; i++) {
			assertNotNull(refused[i], v.validate(refused[i]));
		}
	}

	@Test
	public void rulesPerType() {
		check(TextValidator.VALIDATOR_NUMBERS, false, new String[] { "0123", "" }, new String[] { "-1" });
		check(TextValidator.VALIDATOR_NUMBERS, true, new String[] { "7" }, new String[] { null });
		check(TextValidator.VALIDATOR_PHONE_NUMBER, false, new String[] { "+7 123-45" }, new String[] { "7+123" });
		check(TextValidator.VALIDATOR_EMAIL, false, new String[] { "a.b@c" }, new String[] { "ab.c", "a@bc" });
		// The login cases refuse 3 characters and 25 characters, a leading or trailing dot and a
		// hyphen; the password cases accept exactly 50 characters and refuse 51.
		check(TextValidator.VALIDATOR_YOURCRAFT_LOGIN, false, new String[] { "ab_c.d" },
				new String[] { "abc", "a234567890123456789012345", ".abcd", "abcd.", "ab-cd" });
		check(TextValidator.VALIDATOR_YOURCRAFT_PASSWORD, false, new String[] { "ab@#", "a2345678901234567890123456789012345678901234567890" },
				new String[] { "abc", "a23456789012345678901234567890123456789012345678901", "ab cd" });
		check(TextValidator.VALIDATOR_EMPTY, true, new String[] { "anything at all" }, new String[] { "" });
	}

	@Test
	public void typesOutsideTheRangeFail() {
		try {
			// A negative type is refused at once, before any validator exists.
			TextValidator.getTextValidator(-1, false);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// Type 6 gets past the factory, so the error only shows when validate has to apply the
		// type's rule.
		TextValidator v = TextValidator.getTextValidator(6, false);
		// an empty optional value is accepted before the type is looked at
		assertNull(v.validate(""));
		try {
			v.validate("x");
			fail();
		} catch (IllegalStateException expected) {
		}
	}
}
