/*
 * Holds everything needed to play one game and turns itself into text and back. Java object
 * serialization is wrapped in Base64: toString produces the text and deserialize rebuilds the
 * object. deserialize returns null when decoding, reading or the cast fails, and toString returns
 * null when writing fails.
 */
package world.pickap.casino;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/*
 * A class to store all necessary informations that a game can be played
 */
public class GameStruct implements Serializable {

    public String gameid;
    public String title;
    public String icon;

    /**
     * Three of the hashes default to empty strings, while jshash stays null until it is set.
     */
    public String iconhash = "";
    public String titlehash = "";
    public String jshash;
    public String mediahash = "";

    public long syncTime = 0;

    public String flags;
    public String options;


    public int forceDelete = 0;

    /*
     * Static deserilize, restore an Object from encoded string
     */
    public static GameStruct deserialize(String str) {
        try {
            // Decodes with Base64.DEFAULT, the flag toString encodes with, whose output may
            // contain line breaks.
            ByteArrayInputStream b = new ByteArrayInputStream(Base64.decode(str, Base64.DEFAULT));
            ObjectInputStream o = new ObjectInputStream(b);
            GameStruct returnObject = (GameStruct) o.readObject();
            o.close();
            return returnObject;
        } catch (Exception e) {
            Logger.e(e);
        }
        return null;
    }


    /*
     * Convert the Object by Base64 encoding to a string
     */
    @Override
    public String toString() {
        // Because toString is overridden, concatenating or logging a GameStruct also produces this
        // encoded form.
        ByteArrayOutputStream byteArrayOutputStream;

        try {
            byteArrayOutputStream = new ByteArrayOutputStream();

            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(this);
            objectOutputStream.close();

            return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            Logger.e(e);

            return null;
        }

    }


}
