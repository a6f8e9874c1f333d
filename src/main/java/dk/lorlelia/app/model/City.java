package dk.lorlelia.app.model;

public class City {
    //section data from server
    private Integer RegionId;
    private String Name;
    private Integer ZipCode;

    public City(int ZipCode, int RegionId, String Name) {
        this.ZipCode = ZipCode;
        this.RegionId = RegionId;
        this.Name = Name;
    }

    /**
     * Return the id of the city. It can either be zipcode or region
     *
     * @return
     */
    public int getId() {
        // A positive zip code wins, otherwise the region id is used. For example, ZipCode 0 and
        // RegionId 7 give 7.
        return (ZipCode == null || ZipCode <= 0) ? RegionId : ZipCode;
    }

    public String getName() {
        return Name;
    }
}
