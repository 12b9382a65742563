package app.otp;

/**
 * Plain holder for a user_id row: _id, enc_data, otp_info, c_name, img_name; no behaviour.
 */
public class TokenInfo {
    public String id;
    public String encData;
    public String otpInfo;
    public String cName;
    public String imgName;
}
