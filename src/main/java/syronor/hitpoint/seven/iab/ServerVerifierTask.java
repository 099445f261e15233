/*
 * Checks in the background whether signature is a valid SHA1withRSA signature over the UTF-8 bytes
 * of json. The key is publicKey, a base64 X.509 RSA key.
 */
package syronor.hitpoint.seven.iab;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * 購入データ json の署名を公開鍵 (base64, RSA) で確認する。結果は一致で 1、それ以外 0。
 */
public class ServerVerifierTask extends AsyncTask {
	private final String publicKey;
	private final String json;
	private final String signature;

	public ServerVerifierTask(Context context, String publicKey, String json, String signature) {
		this.publicKey = publicKey;
		this.json = json;
		this.signature = signature;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(this.publicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(this.json.getBytes("UTF-8"));
			// The signature is base64 as well; a well-formed signature that does not match gives 0
			// here.
			return Long.valueOf(sig.verify(Base64.decode(this.signature, Base64.DEFAULT)) ? 1L : 0L);
		} catch (Exception e) {
			Log.e("ServerVerifierTask", "" + e);
			return Long.valueOf(0L);
		}
	}
}
