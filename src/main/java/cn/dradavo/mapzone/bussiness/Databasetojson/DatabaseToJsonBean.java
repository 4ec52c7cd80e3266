package cn.dradavo.mapzone.bussiness.Databasetojson;

/**
 * A generated form as saved by Gson: the keys the form parser (FormJsonParser) reads.
 */
public class DatabaseToJsonBean {

    private int version = 4;
    private String form_id;
    private String form_name;
    private String form_type = "single_page";
    private String save_type = "real_time_save";

    public DatabaseToJsonBean(String form_id, String form_name) {
        this.form_id = form_id;
        this.form_name = form_name;
    }

    public String getForm_id() {
        return form_id;
    }
}
