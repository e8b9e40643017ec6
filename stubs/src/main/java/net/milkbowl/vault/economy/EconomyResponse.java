// Stand-in for Vault's economy API (Vault is not served here): only the members SKTeam calls.
package net.milkbowl.vault.economy;

public class EconomyResponse {

    public enum ResponseType { SUCCESS, FAILURE }

    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
