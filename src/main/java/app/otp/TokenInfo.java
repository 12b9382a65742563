package app.otp;

/**
 * Plain holder for five string values with no behaviour.
 */
public class TokenInfo {
    public String first;
    public String second;
    public String third;
    public String fourth;
    public String fifth;
}
