package push;

/**
 * One OTP request from another app, decrypted from its "reqOtp" field
 * (companyId|sendTime|mobileToken|appAuthRequired|autoReply[|exactIdMatch]).
 */
public class PushData {
    /** The user id (employee number) the request is for. */
    public String companyId;
    /** When the request was sent, epoch milliseconds as text. */
    public String sendTime;
    /** The AES key (and IV) the OTP is encrypted with for the reply. */
    public String mobileToken;
    /** Sign-in must be done by the user: a saved PIN may not be used. */
    public boolean appAuthRequired;
    /** The OTP is sent back as soon as it is made, without the send button. */
    public boolean autoReply;
    /** companyId must match the user id exactly; otherwise case is ignored. */
    public boolean exactIdMatch;

    @Override
    public String toString() {
        return "companyId=" + companyId + ", sendTime=" + sendTime + ", appAuthRequired=" + appAuthRequired
                + ", autoReply=" + autoReply + ", exactIdMatch=" + exactIdMatch;
    }
}
