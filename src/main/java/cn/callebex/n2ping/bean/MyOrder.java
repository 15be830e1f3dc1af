/*
 * Plain data holder for one purchase order: package id and name, payment method, finished flag
 * text, level, currency, amount, buy time, order id, status text and status code. It has no
 * constructor besides the implicit one and does no parsing or checking; every field is read and
 * written only through its getter and setter.
 */
package cn.callebex.n2ping.bean;

public class MyOrder {
    String package_id;
    String package_name;
    String method;
    String finished;
    int level;
    String currency;
    /**
     * The amount is kept as text, as is buy_time, so any arithmetic or date handling must parse
     * them first.
     */
    String money;
    String buy_time;
    String order_id;
    /**
     * status and status_code are set separately, and nothing here keeps the two consistent.
     */
    String status;
    int status_code;

    public String getBuy_time() {
        return buy_time;
    }

    public String getCurrency() {
        return currency;
    }

    public String getFinished() {
        return finished;
    }

    public int getLevel() {
        return level;
    }

    public String getMethod() {
        return method;
    }

    public String getMoney() {
        return money;
    }

    public String getOrder_id() {
        return order_id;
    }

    public String getPackage_id() {
        return package_id;
    }

    public String getPackage_name() {
        return package_name;
    }

    public String getStatus() {
        return status;
    }

    public int getStatus_code() {
        return status_code;
    }

    public void setBuy_time(String buy_time) {
        this.buy_time = buy_time;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setFinished(String finished) {
        this.finished = finished;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public void setPackage_id(String package_id) {
        this.package_id = package_id;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatus_code(int status_code) {
        this.status_code = status_code;
    }
}
