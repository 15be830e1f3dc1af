/*
 * Shows a LastSpeedDetailBean received through the intent. initViews configures a bare line chart
 * and copies the bean's strings into the text views, and setupChart then plots the bean's entries.
 * onCreate binds the views with ButterKnife before both calls. The order matters because
 * setupChart reads the detailBean that initViews assigns. The screen slides in with up_in and
 * slides out with up_out when it finishes.
 */
package cn.callebex.n2ping.UI.Activity;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.callebex.n2ping.BaseClass.BaseActivity;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.bean.LastSpeedDetailBean;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LastSpeedDetailActivity extends BaseActivity {

    @BindView(R.id.tv_start_date)
    TextView tvStartDate;
    @BindView(R.id.tv_start_time)
    TextView tvStartTime;
    @BindView(R.id.tv_speed_time)
    TextView tvSpeedTime;
    @BindView(R.id.tv_end_date)
    TextView tvEndDate;
    @BindView(R.id.tv_end_time)
    TextView tvEndTime;
    @BindView(R.id.tv_down_flow)
    TextView tvDownFlow;
    @BindView(R.id.tv_up_flow)
    TextView tvUpFlow;
    @BindView(R.id.lc_chart)
    LineChart lcChart;
    @BindView(R.id.ll_end_time)
    LinearLayout llEndTime;
    @BindView(R.id.tv_avearge_speed)
    TextView tvAveargeSpeed;


    /**
     * Read from the "detailBean" intent extra in initViews. When the extra is absent it stays
     * null, and the text views keep their layout text.
     */
    private LastSpeedDetailBean detailBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_last_speed_detail);
        // The entry animation is set right after setContentView. The exit value of 0 leaves the
        // previous screen without an animation.
        overridePendingTransition(R.anim.up_in, 0);
        ButterKnife.bind(this);
        initViews();
        setupChart();
    }

    private void setupChart() {
        // The entry list becomes a single cubic Bezier line with no dots, no values and no fill.
        // The circle settings only take effect if circle drawing is turned on later.
        LineDataSet set1 = new LineDataSet(detailBean.getEntryList(), "DataSet 1");
        set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set1.setCubicIntensity(0.2f);
        set1.setDrawFilled(false);
        set1.setDrawCircles(false);
        set1.setLineWidth(1.8f);
        set1.setCircleRadius(4f);
        set1.setCircleColor(Color.parseColor("#c88acb"));
        set1.setHighLightColor(Color.parseColor("#c88acb"));
        set1.setColor(Color.parseColor("#c88acb"));
        set1.setFillColor(Color.TRANSPARENT);
        set1.setFillAlpha(255);
        set1.setDrawHorizontalHighlightIndicator(false);
        // Fill is disabled above, so this formatter only matters if setDrawFilled is turned on. It
        // would then fill down to the left axis minimum.
        set1.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return lcChart.getAxisLeft().getAxisMinimum();
            }
        });
        LineData data = new LineData(set1);
        data.setValueTextSize(9f);
        data.setDrawValues(false);
        lcChart.setData(data);
    }


    private void initViews() {
        // Zero offsets, together with every axis, the legend and the description being disabled,
        // let the line span the whole chart view. Touch, drag and scaling are off, so the chart is
        // display-only.
        lcChart.setViewPortOffsets(0, 0f, 0, 0);

        lcChart.setTouchEnabled(false);

        lcChart.setDragEnabled(false);
        lcChart.setScaleEnabled(false);

        lcChart.setPinchZoom(false);
        lcChart.setDrawGridBackground(false);
        lcChart.setMaxHighlightDistance(300);
        lcChart.getAxisRight().setEnabled(false);
        lcChart.getLegend().setEnabled(false);
        lcChart.getDescription().setEnabled(false);
        lcChart.getXAxis().setEnabled(false);
        lcChart.getAxisLeft().setEnabled(false);


        detailBean = getIntent().getParcelableExtra("detailBean");
        if (detailBean != null) {
            // If any getter throws, the stack trace is printed, and the views after the failing
            // one keep their layout text.
            try {
                tvStartDate.setText(detailBean.getStartDate());
                tvStartTime.setText(detailBean.getStartTime());
                tvEndDate.setText(detailBean.getEndDate());
                tvEndTime.setText(detailBean.getEndTime());
                tvSpeedTime.setText(detailBean.getSpeedTime());
                tvUpFlow.setText(detailBean.getUpFlow());
                tvDownFlow.setText(detailBean.getDownloadFlow());
                tvAveargeSpeed.setText(detailBean.getAveargeSpeed());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void finish() {
        // overridePendingTransition is called right after super.finish so the up_out exit
        // animation applies to this transition.
        super.finish();
        overridePendingTransition(0, R.anim.up_out);
    }

    /**
     * Bound to the close icon. It goes through finish so that the exit animation plays.
     */
    @OnClick(R.id.iv_close)
    public void onCloseClick() {
        finish();
    }
}
