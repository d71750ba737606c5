/* Stand-in for Vault's economy API, written for SKCrates: the answer to a transaction. */
package net.milkbowl.vault.economy;

/** The outcome of a transaction, with an error message on failure. */
public class EconomyResponse {

    /** How the transaction ended. */
    public enum ResponseType {
        SUCCESS, FAILURE
    }

    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(ResponseType type, String errorMessage) {
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
