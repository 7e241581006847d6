package in.co.cc.nsdk.modules.crosspromotion;

/*
    An ad spot of a campaign; game_spot_name is the spot id the game shows it for
 */

public class CrossPromoSpotModel {

    private String spotId;
    private String spotName;
    /**
     * The game's own spot id, separate from spotId.
     */
    private String gameSpotName;

    public void setSpotId(String spotId) {
        this.spotId = spotId;
    }

    public void setSpotName(String spotName) {
        this.spotName = spotName;
    }

    public String getGameSpotName() {
        return gameSpotName;
    }

    public void setGameSpotName(String gameSpotName) {
        this.gameSpotName = gameSpotName;
    }
}
