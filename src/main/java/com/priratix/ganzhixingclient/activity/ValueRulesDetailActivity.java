/*
 * Shows fee rules passed in the launching intent as a list of Tag objects, putting each tag's name
 * and color text into fixed text views chosen by the tag id. launch stores the list in the
 * fee_info extra. BaseActivity's onCreate then runs initContent to find the views, bindListeners
 * to wire the back button, and loadData to read the extra and fill the views.
 */
package com.priratix.ganzhixingclient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.model.Tag;

import java.io.Serializable;
import java.util.List;

public class ValueRulesDetailActivity extends BaseActivity {
    private ImageView backView;

    private TextView tv0Desc;
    private TextView tv1Desc;

    private TextView tv2Desc;
    private TextView tv2Remark;

    private TextView tv3Desc;
    private TextView tv3Remark;

    private TextView tv4Desc;
    private TextView tv4Remark;

    private TextView tv5Desc;
    private TextView tv5Remark;

    private TextView tv6Remark;

    private List<Tag> feeRules;

    /**
     * The cast to Serializable requires the passed list to really be serializable, or putExtra
     * fails; loadData reads it back under the same fee_info key.
     */
    public static void launch(Context context, List<Tag> feeInfo) {
        Intent intent = new Intent(context, ValueRulesDetailActivity.class);
        intent.putExtra("fee_info", (Serializable) feeInfo);
        context.startActivity(intent);
    }

    private void initTextViews() {
        tv0Desc = findView(R.id.tv_0_desc);
        tv1Desc = findView(R.id.tv_1_desc);
        tv2Desc = findView(R.id.tv_2_desc);
        tv2Remark = findView(R.id.tv_2_remark);
        tv3Desc = findView(R.id.tv_3_desc);
        tv3Remark = findView(R.id.tv_3_remark);
        tv4Desc = findView(R.id.tv_4_desc);
        tv4Remark = findView(R.id.tv_4_remark);
        tv5Desc = findView(R.id.tv_5_desc);
        tv5Remark = findView(R.id.tv_5_remark);
        tv6Remark = findView(R.id.tv_6_remark);
    }

    /**
     * The toolbar becomes the support action bar. backView is kept in a field so bindListeners,
     * which runs after initContent, can attach the close handler.
     */
    private void initToolbar() {
        setSupportActionBar(findView(R.id.toolbar));
        backView = findView(R.id.iv_pre);
    }


    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_value_rules_detail);
        initToolbar();
        initTextViews();
    }

    @Override
    protected void loadData() {
        // Unchecked cast of the extra written by launch; the element type is not verified here.
        feeRules = (List<Tag>) getIntent().getSerializableExtra("fee_info");
        for (Tag tag : feeRules) {
            // Ids 0 and 1 fill only a description view, ids 2 to 5 fill a description and a
            // remark, and id 6 fills only a remark; each remark shows getColor(). Other ids are
            // ignored. If two tags share an id, the later one overwrites the earlier text, and
            // views for ids absent from the list keep their layout text.
            switch (tag.getId()) {
                case 0:
                    tv0Desc.setText(tag.getName());
                    break;
                case 1:
                    tv1Desc.setText(tag.getName());
                    break;
                case 2:
                    tv2Desc.setText(tag.getName());
                    tv2Remark.setText(tag.getColor());
                    break;
                case 3:
                    tv3Desc.setText(tag.getName());
                    tv3Remark.setText(tag.getColor());
                    break;
                case 4:
                    tv4Desc.setText(tag.getName());
                    tv4Remark.setText(tag.getColor());
                    break;
                case 5:
                    tv5Desc.setText(tag.getName());
                    tv5Remark.setText(tag.getColor());
                    break;
                case 6:
                    tv6Remark.setText(tag.getColor());
                    break;
            }
        }
    }

    @Override
    protected void bindListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
