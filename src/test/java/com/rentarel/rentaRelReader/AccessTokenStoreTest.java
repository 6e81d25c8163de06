/*
 * Checks AccessTokenStore against Robolectric's application context, which keeps one token and
 * secret pair per user name. Values are added, replaced and removed through the store's own
 * methods. Malformed input is rejected with IllegalArgumentException. Raw values written straight
 * into the "AccessTokens" shared preferences are read back, which shows how a stored value is
 * split into token and secret.
 */
package com.rentarel.rentaRelReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.peldevo.cloud.AccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessTokenStoreTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void tokensAreKeptPerUserReplacedAndRemoved() {
		// Both addToken overloads write to the same store, and the third call replaces ann's first
		// pair, so only "t3" and "s3" should come back for ann.
		AccessTokenStore.addToken(context, "ann", new AccessToken("t1", "s1"));
		AccessTokenStore.addToken(context, "bob", "t2", "s2");
		AccessTokenStore.addToken(context, "ann", "t3", "s3");

		AccessToken ann = AccessTokenStore.getToken(context, "ann");
		assertEquals("t3", ann.getToken());
		assertEquals("s3", ann.getSecret());
		assertEquals("t2", AccessTokenStore.getToken(context, "bob").getToken());

		// Removing one user leaves every other user's pair untouched.
		AccessTokenStore.removeToken(context, "ann");
		assertNull(AccessTokenStore.getToken(context, "ann"));
		assertEquals("s2", AccessTokenStore.getToken(context, "bob").getSecret());

		AccessTokenStore.clearTokens(context);
		assertNull(AccessTokenStore.getToken(context, "bob"));
	}

	@Test
	public void invalidArgumentsAreRejected() {
		// A null token object, an empty user, an empty token and a null secret are all rejected,
		// and so is a colon in either token or secret, because the stored value is split at a
		// colon.
		assertThrows(IllegalArgumentException.class,
				() -> AccessTokenStore.addToken(context, "ann", (AccessToken) null));
		assertThrows(IllegalArgumentException.class, () -> AccessTokenStore.addToken(context, "", "t", "s"));
		assertThrows(IllegalArgumentException.class, () -> AccessTokenStore.addToken(context, "ann", "", "s"));
		assertThrows(IllegalArgumentException.class, () -> AccessTokenStore.addToken(context, "ann", "t", null));
		assertThrows(IllegalArgumentException.class, () -> AccessTokenStore.addToken(context, "ann", "a:b", "s"));
		assertThrows(IllegalArgumentException.class, () -> AccessTokenStore.addToken(context, "ann", "t", "a:b"));
		assertThrows(IllegalArgumentException.class, () -> AccessTokenStore.getToken(context, null));
		assertThrows(IllegalArgumentException.class, () -> AccessTokenStore.removeToken(context, ""));
		// No rejected call may leave an entry behind.
		assertNull(AccessTokenStore.getToken(context, "ann"));
	}

	@Test
	public void storedValuesAreSplitAtTheFirstDelimiterAndMalformedOnesGiveNull() {
		// Writing to the preferences directly skips addToken's checks, so the reader meets a value
		// with two colons, one with none and a non-string value.
		context.getSharedPreferences("AccessTokens", Context.MODE_PRIVATE).edit()
				.putString("split", "tok:sec:ret")
				.putString("nodelim", "token")
				.putInt("number", 7)
				.commit();

		// Only the first colon divides the value: "tok:sec:ret" gives token "tok" and secret
		// "sec:ret".
		AccessToken split = AccessTokenStore.getToken(context, "split");
		assertEquals("tok", split.getToken());
		assertEquals("sec:ret", split.getSecret());
		// A value without a colon, and an int stored under the key, each give null rather than an
		// exception.
		assertNull(AccessTokenStore.getToken(context, "nodelim"));
		assertNull(AccessTokenStore.getToken(context, "number"));
	}
}
