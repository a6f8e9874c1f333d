/*
 * Holds one deal's fields as public values, with -1 marking a price, seat price or minimum size
 * the data did not set. The string creation timestamp becomes a Date on first request and is
 * cached. Two helpers decide whether to show the seat price and how to format the size.
 */
package dk.lorlelia.app.model;

import java.util.Date;

/**
 * Contains details of one Deal.
 */
public class DealItem {

    public int id;

    // Creation time in milliseconds since epoch
    private String timestamp_created;
    public String title;
    public String description;
    public String size;
    /**
     * -1 counts as no price in showSeatPrice, as does any value below 1.
     */
    public int price = -1;
    public int sale_price = -1;
    public float latitude;
    public float longitude;
    public String url;
    public String estate_type;
    public String street;
    public String postcode;
    public int region_id;
    public String city_name;
    public String primary_image_url;
    public String image_text;

    public int price_seat = -1;
    /**
     * At -1 getFormattedSize shows size alone instead of a range.
     */
    public int size_min = -1;
    public int seat_max;
    public int seat_min;

    public boolean isReadYoungerThanOneDay = false;
    public boolean isRead = false; //  whether the deal has been read

    /**
     * Cache for getDate; transient keeps it out of Gson and Java serialization, so it is always
     * rebuilt from timestamp_created.
     */
    private transient Date dateCreated;

    @Override
    public String toString() {
        return "DealItem{" +
                "id=" + id +
                ", timestamp_created=" + timestamp_created +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", size=" + size +
                ", price=" + price +
                ", sale_price=" + sale_price +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", url='" + url + '\'' +
                ", estate_type='" + estate_type + '\'' +
                ", street='" + street + '\'' +
                ", postcode='" + postcode + '\'' +
                ", region_id=" + region_id +
                ", city_name='" + city_name + '\'' +
                ", primary_image_url='" + primary_image_url + '\'' +
                ", size_min='" + size_min + '\'' +
                ", seat_min='" + seat_min + '\'' +
                ", seat_max='" + seat_max + '\'' +
                '}';
    }

    public Date getDate() {
        // Parses only on the first call; later calls return the same Date object.
        if (null == dateCreated) {
            dateCreated = new Date(getTimestamp());
        }

        return dateCreated;
    }

    private long getTimestamp() {
        // Throws NumberFormatException when timestamp_created is null or not a whole number, so
        // getDate fails rather than returning null.
        return Long.parseLong(timestamp_created);
    }


    /**
     * This is used to show the minimum seat price
     * @return
     */
    public boolean showSeatPrice() {
        // Price -1 with price_seat 2500 gives true; price 100 gives false whatever the seat price.
        return price < 1 && price_seat > 0;
    }

    public String getFormattedSize() {
        if (size_min == -1) {
            // No range is given
            return size;
        } else {
            // for example, from 40 to 100
            return size_min + "-" + size;
        }
    }
}
