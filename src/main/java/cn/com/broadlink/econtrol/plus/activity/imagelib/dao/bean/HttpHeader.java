/*
 * Holds the header values of a signed image library request, each filled through its setter, plus
 * two file digests. Only setEncrypt computes the two digests, and neither has a setter. For an
 * upload, the caller runs setEncrypt with the file before the headers are read; until then fileMd5
 * and contentSHA1 stay null.
 */
package cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean;

import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * The signed headers of an image library request. For an upload, setEncrypt adds the file's MD5
 * and SHA1.
 */
public class HttpHeader {

    /**
     * The transient modifier keeps this field out of Java serialization, and out of any serializer
     * that honors the modifier, while the other fields are written.
     */
    private transient RequestTimestampResult timestampResult;

    private String userid;

    private String familyid;

    private String loginsession;

    private String timestamp;

    private String token;

    private String language;

    private String licenseid;

    private String userName;

    private String fileMd5;

    private String contentSHA1;

    public RequestTimestampResult getTimestampResult() {
        return timestampResult;
    }

    public void setTimestampResult(RequestTimestampResult timestampResult) {
        this.timestampResult = timestampResult;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getLoginsession() {
        return loginsession;
    }

    public void setLoginsession(String loginsession) {
        this.loginsession = loginsession;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLicenseid() {
        return licenseid;
    }

    public void setLicenseid(String licenseid) {
        this.licenseid = licenseid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public String getContentSHA1() {
        return contentSHA1;
    }

    /** Reads the file to be uploaded for its MD5 and SHA1. */
    public void setEncrypt(File file) throws IOException {
        // The SHA1 comes from BLEncryptUtils and the MD5 from the loop below, so the file is read
        // twice.
        contentSHA1 = BLEncryptUtils.getSHA1ByFile(file);
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[4096];
                // Each read adds a chunk of up to 4096 bytes to the digest; read returns -1 at end
                // of file, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    digest.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // BigInteger with signum 1 reads the 16 bytes as a positive number, and %032x pads the
            // result to 32 hex digits. So a digest starting with byte 0x0a prints as 0a… rather
            // than losing its leading zero.
            fileMd5 = String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (java.security.NoSuchAlgorithmException e) {
            // The exception is wrapped so callers handle a single checked type, IOException.
            throw new IOException(e);
        }
    }
}
