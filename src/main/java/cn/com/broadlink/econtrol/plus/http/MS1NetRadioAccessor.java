/*
 * Sends an HTTP request built by reflection from plain objects and returns the decrypted response
 * body. access picks GET or POST from the inherited mMethod. It turns the non-null fields of
 * requestEntity into query parameters, a URL-encoded form or multipart parts, and copies the
 * non-null fields of headerEntity into headers. It then executes the request, reads the body into
 * memory, decrypts it with aesKey, and returns the text or a Gson-parsed object. The inherited
 * mStoped flag is checked after execution, during reading and after parsing; if it is set at those
 * points, the call returns null. execute wraps access so that failures are logged and also come
 * back as null.
 */
package cn.com.broadlink.econtrol.plus.http;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.http.HttpMultipartEntity.ProgressListener;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.SocketException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * @breif HTTP accessor whose responses are AES-CBC encrypted.
 *
 */
public class MS1NetRadioAccessor extends HttpAccessor {

	private static final String TAG = HttpAccessor.class.getName();

	/**
	 * Chunk size in bytes (8192) used when copying the response body into memory.
	 */
	private static final int LOAD_BUFF_SIZE = 0x2000;

	private Gson mGson;

	private long mFileMaxLength;

	/**
	 * Receives upload progress as a percentage of mFileMaxLength, converted in the multipart
	 * branch of access.
	 */
	private ProgressListener mProgressListener;
	
	/**
	 * When true, each decrypted response text is written to the debug log.
	 */
	private boolean                mEnableJsonLog = true;

	/**
	 * @break Constructor.
	 * 
	 * @param context
	 * @param method
	 */
	public MS1NetRadioAccessor(Context context, int method) {
		super(context, method);
		// Gson must exist before access parses a response; subclasses can override initGson to
		// configure it.
		initGson();
	}

	/**
	 * @break access.
	 * 
	 * @param url
	 * @param headerEntity
	 * @param aesKey
	 * @param requestEntity
	 * @param responseType
	 */
	protected <T> T access(final String url, Object headerEntity, long aesKey, Object requestEntity, final Class<T> responseType) throws Exception {

		HttpResponse httpResponse = null;
		BufferedInputStream bufferedInputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {

			// methods 1 (form) and 3 (multipart) need a request body
			if (mMethod != METHOD_POST && mMethod != METHOD_POST_MULTIPART) {
				mHttpRequest = new HttpGet();
			} else {
				mHttpRequest = new HttpPost();
			}

			List<Field> requestFields = null;
			String destUrl = url;

			if (requestEntity != null) {
				// Each field is read reflectively below, with setAccessible so private fields can
				// be read; fields whose value is null are skipped in every branch.
				requestFields = DataParseUtils.getFields(requestEntity.getClass(), Object.class);

				switch (mMethod) {
				case METHOD_GET:
					StringBuilder builder = new StringBuilder();
					for (Field field : requestFields) {
						field.setAccessible(true);
						if (field.get(requestEntity) != null) {
							// Every pair is prefixed with '&' and the first one is then turned
							// into '?'. Example: fields a=1, b=null, c="x y" give "&a=1&c=x+y",
							// then "?a=1&c=x+y" appended to url.
							builder.append('&');
							builder.append(URLEncoder.encode(field.getName(), "UTF-8"));
							builder.append('=');
							builder.append(URLEncoder.encode(String.valueOf(field.get(requestEntity)), "UTF-8"));
						}
					}
					// With no non-null fields the URL is left unchanged.
					if (builder.length() > 0) {
						builder.replace(0, 1, "?");
						destUrl += builder.toString();
					}
					break;
				case METHOD_POST:
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					for (Field field : requestFields) {
						field.setAccessible(true);
						if (field.get(requestEntity) != null) {
							nameValuePairs.add(new BasicNameValuePair(field.getName(), String.valueOf(field.get(requestEntity))));
						}
					}
					UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
					((HttpPost) mHttpRequest).setEntity(uefe);
					break;
				case METHOD_POST_MULTIPART:
					HttpMultipartEntity mpe = new HttpMultipartEntity(new ProgressListener() {
						@Override
						public void transferred(long count) {
							if (mProgressListener != null) {
								// Converts the running byte count to a percentage, e.g. 512 bytes
								// against an mFileMaxLength of 2048 gives 25.
								mProgressListener.transferred((long)((float)count / (float)mFileMaxLength * 100));
							}
						}
					});


					File uploadFile = null;
					for (Field field : requestFields) {
						field.setAccessible(true);
						if (field.get(requestEntity) != null) {
							// A File-typed field becomes a file part and sets the ContentSHA1
							// header; setHeader replaces, so with several File fields the last
							// one's hash remains.
							if (field.getType().equals(File.class)) {
								uploadFile = (File) field.get(requestEntity);
								mpe.addPart(field.getName(), new FileBody(uploadFile));
								mHttpRequest.setHeader("ContentSHA1", BLEncryptUtils.getSHA1ByFile(uploadFile));
							} else {
								mpe.addPart(field.getName(), new StringBody(String.valueOf(field.get(requestEntity)), Charset.forName("UTF-8")));
							}
						}
					}

					((HttpPost) mHttpRequest).setEntity(mpe);
					break;
				}
			}
			
			// Applied after the body step, so a header field named ContentSHA1 would replace the
			// hash set above.
			if (headerEntity != null) {
				List<Field> headerFields = DataParseUtils.getFields(headerEntity.getClass(), Object.class);
				for (Field field : headerFields) {
					field.setAccessible(true);
					if (field.get(headerEntity) != null) {
						mHttpRequest.setHeader(field.getName(), String.valueOf(field.get(headerEntity)));
					}
				}
			}

			mHttpRequest.setURI(new URI(destUrl));
			httpResponse = getHttpClient().execute(mHttpRequest);

			if (mStoped) {
				return null;
			}

			int rspCode = httpResponse.getStatusLine().getStatusCode();
			// Any status other than 200 is raised as an exception, which execute turns into a null
			// result.
			if(rspCode != 200){
				throw new SocketException("Status Code : " + rspCode);
			}

			bufferedInputStream = new BufferedInputStream(httpResponse.getEntity().getContent());
			byteArrayOutputStream = new ByteArrayOutputStream();
			int readLength = 0;
			byte[] readBuff = new byte[LOAD_BUFF_SIZE];
			// The loop also ends early when mStoped becomes true; the check below then returns
			// null instead of decrypting a partial body.
			while ((readLength = bufferedInputStream.read(readBuff, 0, readBuff.length)) != -1 && !mStoped) {
				byteArrayOutputStream.write(readBuff, 0, readLength);
			}

			if (mStoped) {
				return null;
			}

			String jsonRsp = BLEncryptUtils.ms1NetRadioAesCBCDecrypt(byteArrayOutputStream.toByteArray(), aesKey);

			if (mEnableJsonLog) {
				BLLog.d(TAG, jsonRsp);
			}

			if (jsonRsp != null && jsonRsp.length() > 0) {
				// isAssignableFrom(String.class) also holds for Object and CharSequence, so those
				// callers get the raw decrypted text.
				if (responseType.isAssignableFrom(String.class)) {
					return (T) jsonRsp;
				} else {
					T responseEntity = null;
					if (responseType != null) {
						responseEntity = mGson.fromJson(jsonRsp, responseType);
					}

					if (mStoped) {
						return null;
					}

					return responseEntity;
				}
			}
			return null;
		} finally {
			// Close failures are only logged, so they never replace the method's return value or a
			// pending exception.
			if (bufferedInputStream != null) {
				try {
					bufferedInputStream.close();
				} catch (IOException e) {
					BLLog.e(TAG, e.getMessage(), e);
				}
			}
			if (byteArrayOutputStream != null) {
				try {
					byteArrayOutputStream.close();
				} catch (IOException e) {
					BLLog.e(TAG, e.getMessage(), e);
				}
			}

			// Runs on every path, including early null returns and exceptions, so the request is
			// always aborted once access ends.
			mHttpRequest.abort();
		}

	}

	/**
	 * @break execute Method.
	 * @param url
	 * @param headerEntity
	 * @param aesKey
	 * @param requestEntity
	 * @param responseType
	 */
	public <T> T execute(final String url, Object headerEntity, long aesKey, Object requestEntity, final Class<T> responseType) {
		// No exception escapes, so a null result can mean a failure, a stop request or an empty
		// response.
		try {
			return access(url, headerEntity, aesKey, requestEntity, responseType);
		} catch (Exception e) {
			onException(e);
		}
		return null;
	}

	/**
	 * 
	 * @break onException Method.
	 * @param e
	 */
	@Override
	protected void onException(Exception e) {
		BLLog.e(TAG, e.getMessage(), e);
	}

	/**
	 * @break initGson Method.
	 */
	protected void initGson() {
		mGson = new Gson();
	}
	
	@Override
	public void enableJsonLog(boolean enableJsonLog) {
		// Overrides the inherited switch so that it controls this class's own logging flag.
		this.mEnableJsonLog = enableJsonLog;
	}

}
