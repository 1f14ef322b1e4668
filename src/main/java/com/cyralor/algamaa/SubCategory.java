/*
 * onCreate reads the category id and name from the intent, shows the name in the header and starts
 * LoadSubCategories. That method opens a cancellable progress dialog and runs the request on a new
 * thread, which fills two parallel lists of ids and names from the JSON reply. The thread reports
 * back through the two Handlers, which run on the main thread because they are created with the
 * activity, and there the list adapter is set or a toast is shown. A tap stores the chosen id in
 * preferences, unbinds the service and opens scItems.
 */
package com.cyralor.algamaa;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyralor.util.WebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sub-categories of the category MainActivity opened (extras "cid" and "cname"), loaded from
 * the web service. A tap opens scItems for that sub-category. The service knows it as activity 2.
 */
public class SubCategory extends PlayerBarsActivity {
    private ProgressDialog pdLoading;
    private ListView lstvSubCategory;
    private String cid = "";
    private String cname = "";
    /**
     * Filled in step with the names, so the same position in either list refers to the same
     * sub-category.
     */
    public ArrayList<String> arrSubCategoryIds = new ArrayList<String>();
    public ArrayList<String> arrSubCategoryNames = new ArrayList<String>();

    @Override
    int activity_no() {
        return 2;
    }

    /**
     * Receives any exception from the loading thread, whether network, JSON or a missing key: it
     * closes the dialog and asks the user to check the connection.
     */
    Handler hanFailuer = new Handler() {
        public void handleMessage(Message msg) {
            pdLoading.dismiss();
            Toast.makeText(SubCategory.this, getResources().getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();
        }
    };

    Handler hanSuccess = new Handler() {
        public void handleMessage(Message msg) {
            // Each row shows one name in txtvCategoryName of row_category.
            lstvSubCategory.setAdapter(new ArrayAdapter<String>(SubCategory.this, R.layout.row_category,
                    R.id.txtvCategoryName, arrSubCategoryNames));
            pdLoading.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_screen(R.layout.activity_sub_category);
        Intent i = getIntent();
        cid = i.getStringExtra("cid");
        cname = i.getStringExtra("cname");
        TextView txtvHeader = (TextView) findViewById(R.id.txtvHeader);
        // Long category names are shortened for the header by make_txt_small.
        txtvHeader.setText(make_txt_small(cname));

        lstvSubCategory = (ListView) findViewById(R.id.lstvCategory);
        lstvSubCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                stored_variables = getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
                editor = stored_variables.edit();
                // The chosen id is committed before scItems starts, under the same key the player
                // service fields use.
                editor.putString("player_sub_categories_id", arrSubCategoryIds.get(position));
                editor.commit();
                // The service is unbound before scItems opens.
                unbind_service();
                Intent inItems = new Intent(SubCategory.this, scItems.class);
                inItems.putExtra("scid", arrSubCategoryIds.get(position));
                inItems.putExtra("scname", arrSubCategoryNames.get(position));
                startActivity(inItems);
            }
        });
        LoadSubCategories();
    }

    public void LoadSubCategories() {
        Runnable runView = new Runnable() {
            public void run() {
                try {
                    if (isNetworkAvailable()) {
                        String json = new WebService().getSubCategories(SubCategory.this, cid);
                        // The reply must be an object whose "result" array holds objects with "id"
                        // and "name" strings; any other shape throws and reaches hanFailuer.
                        JSONArray jArray = new JSONObject(json).getJSONArray("result");
                        // Items are appended in reply order; an empty array gives an empty list
                        // and still counts as success.
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jsonSubCategory = jArray.getJSONObject(i);
                            arrSubCategoryIds.add(jsonSubCategory.getString("id"));
                            arrSubCategoryNames.add(jsonSubCategory.getString("name"));
                        }
                        hanSuccess.sendEmptyMessage(0);
                    } else {
                        // Without a network, no request is made and the lists stay empty.
                        pdLoading.dismiss();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(SubCategory.this, getResources().getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    hanFailuer.sendEmptyMessage(0);
                }
            }
        };

        // Cancelling the dialog, for example with back, finishes the screen instead of leaving it
        // empty.
        pdLoading = ProgressDialog.show(this, "", getResources().getString(R.string.still_loading_data),
                true, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
        // A touch outside the dialog does not cancel it; only back does.
        pdLoading.setCanceledOnTouchOutside(false);
        new Thread(null, runView, "MagentoBackground").start();
    }
}
