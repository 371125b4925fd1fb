/*
 * Wraps a JSON object of account details. The constructor copies eight text fields into strings,
 * reads "auth" as an int and copies the "allowed_output_formats" array into a list, and the
 * getters then return those values. A text field that can't be read becomes an empty string
 * instead of an exception, so the string getters never return null.
 */
package com.tellavel.free;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private JSONObject data;
    private String username, password, status,exp_date, is_trial,active_cons,created_at,max_connections;
    private ArrayList<String> allowed_output_formats = new ArrayList<>();
    private int auth;

    public UserInfo(JSONObject data) {

        this.data = data;
        username = getString("username");
        password = getString("password");
        status = getString("status");
        exp_date = getString("exp_date");
        is_trial = getString("is_trial");
        active_cons = getString("active_cons");
        created_at = getString("created_at");
        max_connections = getString("max_connections");

        try {
            // getInt throws on a missing or non-numeric "auth". That skips the format list as
            // well, leaving auth at 0 and the list empty.
            auth = data.getInt("auth");
            // optJSONArray returns null for a missing or non-array value instead of throwing, so
            // that case only logs.
            JSONArray formats = data.optJSONArray("allowed_output_formats");
            if(formats == null){
                System.out.println("no format available");
            }else {
                for (int i = 0;i < formats.length();i++){

                    // A non-text entry throws partway through, so the list keeps only the formats
                    // read before it.
                    allowed_output_formats.add(formats.getString(i));
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getAuth() {
        return auth;
    }

    public String getStatus() {
        return status;
    }

    public String getExp_date() {
        return exp_date;
    }

    public String getIs_trial() {
        return is_trial;
    }

    public String getActive_cons() {
        return active_cons;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getMax_connections() {
        return max_connections;
    }

    public ArrayList<String> getAllowed_output_formats() {
        return allowed_output_formats;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * A missing key makes data.getString throw; the exception is printed and the empty string it
     * started with is kept, so an absent field and a null name both give "".
     */
    private String getString(String name) {

        String str = "";

        if(name!=null) {
            try {
                str = data.getString(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(str == null){
                str = "";
            }
        }
        return str;
    }
}
