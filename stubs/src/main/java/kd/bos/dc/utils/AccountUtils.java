// Stand-in for the platform's AccountUtils: the accounts put in, by id.
package kd.bos.dc.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dc.api.model.Account;

public class AccountUtils {
    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();

    public static void putAccount(Account account) { ACCOUNTS.put(account.getAccountId(), account); }

    public static Account getAccountById(String accountId) {
        return accountId == null ? null : ACCOUNTS.get(accountId);
    }
}
