/*
 * An xUtils table row holding one purchase's signature and purchase data; the empty constructor
 * lets xUtils create rows when reading them back.
 */
package cn.callebex.n2ping.util.googlepay;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A Google Play order that the server has not confirmed, kept in the xUtils database.
 */
@Table(name = "google_purchase")
public class GooglePurchase {
    @Column(name = "id", isId = true, autoGen = true)
    private int id;
    @Column(name = "signatureData")
    private String signatureData;
    @Column(name = "purchaseData")
    private String purchaseData;

    public GooglePurchase() {
    }

    public GooglePurchase(String signatureData, String purchaseData) {
        this.signatureData = signatureData;
        this.purchaseData = purchaseData;
    }
}
