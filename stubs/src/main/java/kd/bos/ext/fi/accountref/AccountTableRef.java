// Stand-in for the host platform: the old and new account table of a versioning, and how their
// accounts correspond.
package kd.bos.ext.fi.accountref;

public class AccountTableRef {
    private Long oldAccountTableId;
    private Long newAccountTableId;
    private AccountRef accountRef = new AccountRef();

    public Object getOldAccountTableId() {
        return oldAccountTableId;
    }

    public void setOldAccountTableId(Long oldAccountTableId) {
        this.oldAccountTableId = oldAccountTableId;
    }

    public Object getNewAccountTableId() {
        return newAccountTableId;
    }

    public void setNewAccountTableId(Long newAccountTableId) {
        this.newAccountTableId = newAccountTableId;
    }

    public AccountRef getAccountRef() {
        return accountRef;
    }

    public void setAccountRef(AccountRef accountRef) {
        this.accountRef = accountRef;
    }
}
