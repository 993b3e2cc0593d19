/*
 * Holds one cart entry: display text, a price kept as a string, free-text comments, the chosen
 * option values and a quantity that starts at 1. The equals and hashCode methods compare content
 * but leave the quantity out. As a result, two entries with the same fields and matching options
 * are equal even when their quantities differ.
 */
package com.albetec.SuperWash.utilities;

import java.util.ArrayList;

public class ShoppingCartItem {
    private String imageUrl;
    private String title;
    private String description;
    private String price;
    private String comments;
    /**
     * The list reference is stored as passed in, so later changes to the caller's list also change
     * what equals compares.
     */
    private ArrayList<ShoppingCartItemOptionValue> optionValues;
    private int itemQuantity;

    public ShoppingCartItem(String imageUrl, String title, String description, String price, String comments, ArrayList<ShoppingCartItemOptionValue> optionValues) {
        super();
        this.imageUrl = imageUrl;
        this.title = title;
        this.description = description;
        this.price = price;
        this.comments = comments;
        this.optionValues = optionValues;
        // A new entry starts at one unit, and setItemQuantity replaces the quantity with any int,
        // without a range check.
        this.itemQuantity = 1;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public String getPrice() {
        return this.price;
    }

    public String getComments() {
        return this.comments;
    }

    public ArrayList<ShoppingCartItemOptionValue> getOptionValues() {
        return this.optionValues;
    }

    public int getItemQuantity() {
        return this.itemQuantity;
    }

    public void setItemQuantity(int quantity) {
        this.itemQuantity = quantity;
    }


    @Override
    public boolean equals(Object object) {
        boolean isEqual = false;
        if (object != null && object instanceof ShoppingCartItem) {
            ShoppingCartItem item = (ShoppingCartItem)object;
            // The five string fields of this item must be non-null, because equals is called on
            // them.
            isEqual = (this.imageUrl.equals(item.getImageUrl()) && this.title.equals(item.getTitle()) &&
                            this.description.equals(item.getDescription()) && this.price.equals(item.getPrice()) &&
                            this.comments.equals(item.getComments()));

            // Both items must have as many options, and every option of this item a matching option (title and price) in the other item
            isEqual &= (this.optionValues.size() == item.getOptionValues().size());
            // Option matching ignores order: options [A, B] and [B, A] count as equal, because
            // each option only needs a match with the same title and price somewhere in the other
            // list.
            boolean optionFound = false;
            for (ShoppingCartItemOptionValue savedOptionValue : this.optionValues) {
                optionFound = false;
                for (ShoppingCartItemOptionValue newOptionValue : item.getOptionValues()) {
                    if (savedOptionValue.getTitle().equals(newOptionValue.getTitle()) &&
                            savedOptionValue.getPrice().equals(newOptionValue.getPrice())) {
                        optionFound = true;
                        break;
                    }
                }

                // Once one option has no match, isEqual stays false for the rest of the loop.
                isEqual &= optionFound;
            }
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Sums the string hashes with the hash of the option count written as text. Option
        // contents and quantity are left out, so any two items that equals accepts still get the
        // same hash.
        return (this.imageUrl.hashCode() + this.title.hashCode() +
                this.description.hashCode() + this.price.hashCode() + this.comments.hashCode() +
                String.valueOf(this.optionValues.size()).hashCode());
    }

}
