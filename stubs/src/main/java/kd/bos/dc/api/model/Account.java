// Stand-in for the platform's Account: an account's id and name.
package kd.bos.dc.api.model;

public class Account {
    private final String accountId;
    private final String accountName;

    public Account(String accountId, String accountName) {
        this.accountId = accountId;
        this.accountName = accountName;
    }

    public String getAccountId() { return accountId; }
    public String getAccountName() { return accountName; }
}
