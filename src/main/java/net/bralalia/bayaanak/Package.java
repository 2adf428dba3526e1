/*
 * Serializable value object for one package offer: title, two descriptions, id, price and price
 * text, with getters and setters. Being Serializable lets PackagesAdapter put it into an Intent
 * extra for the detail screen.
 */
package net.bralalia.bayaanak;

import java.io.Serializable;

public class Package implements Serializable {
    private String title;
    private String packageDescription;
    private String lotteryDescription;
    private int id;
    private int price;
    private String priceDescription;

    public String getPriceDescription() {
        return priceDescription;
    }

    public void setPriceDescription(String priceDescription) {
        this.priceDescription = priceDescription;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getLotteryDescription() {
        return lotteryDescription;
    }

    public void setLotteryDescription(String lotteryDescription) {
        this.lotteryDescription = lotteryDescription;
    }

    public String getPackageDescription() {
        return packageDescription;
    }

    public void setPackageDescription(String packageDescription) {
        this.packageDescription = packageDescription;
    }

    public int getId(){
        return id;
    }

    public void setId(int id){
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The no-argument form leaves the Strings null and the numbers 0 until the setters run.
     */
    public Package() {
    }

    /**
     * The argument order differs from the field order: id first, then title, packageDescription,
     * price, priceDescription and lotteryDescription last; swapping two String arguments still
     * compiles but mixes up the texts.
     */
    public Package(int id, String title, String packageDescription, int price, String priceDescription, String lotteryDescription) {
        this.title = title;
        this.id = id;
        this.lotteryDescription = lotteryDescription;
        this.packageDescription = packageDescription;
        this.price = price;
        this.priceDescription = priceDescription;
    }
}
