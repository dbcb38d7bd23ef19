/*
 * Base for pie providers: it turns each sector's percent into degrees, records the start and end
 * angles the chart reports for each sector, and supplies start and end gradient colors from
 * resources that repeat in a cycle. Subclasses supply getCount and getPercent. getDividerAngle
 * reads the stored arrays, so set calls for that index must come first.
 */
package com.lorlemex.core.comp;

import android.content.res.Resources;

import com.lorlemex.core.R;
import com.lorlemex.data.util.App;

public abstract class BasePieProvider implements PieChart.PieProvider {
    protected int[] startColors;
    protected int[] endColors;

    protected double[] startAngles;
    protected double[] endAngles;

    protected void ensureAngleArrays() {
        int count = getCount();
        // The arrays are recreated, discarding any stored angles, whenever getCount no longer
        // matches their length.
        if(startAngles == null || endAngles == null
                || startAngles.length != count
                || endAngles.length != count) {
            startAngles = new double[count];
            endAngles = new double[count];
        }
    }

    @Override
    public void setStartAngle(int index, double angle) {
        ensureAngleArrays();
        startAngles[index] = angle;
    }

    @Override
    public void setEndAngle(int index, double angle) {
        ensureAngleArrays();
        endAngles[index] = angle;
    }

    @Override
    public double getAngle(int index) {
        double percent = getPercent(index);
        // For example, 25 percent gives 25 * 360 / 100 = 90 degrees.
        return percent * 360. / 100.;
    }

    @Override
    public double getDividerAngle(int index) {
        double startAngle = startAngles[index];
        double endAngle = endAngles[index];
        // This is the sector's midpoint: start 90 and end 180 give (180 - 90) / 2 + 90 = 135.
        return (endAngle - startAngle) / 2. + startAngle;
    }


    @Override
    public int getStartColor(int index) {
        if(startColors == null) {
            loadColors();
        }
        // The modulo makes colors repeat when there are more sectors than colors; with 5 colors,
        // index 7 uses color 2.
        return startColors[index % startColors.length];
    }

    @Override
    public int getEndColor(int index) {
        if(endColors == null) {
            loadColors();
        }
        return endColors[index % endColors.length];
    }

    protected void loadColors() {
        Resources resources = App.getInstance().getResources();
        startColors = resources.getIntArray(R.array.mint_pie_sector_start);
        endColors = resources.getIntArray(R.array.mint_pie_sector_end);
        // Both getters index with the same modulo, so equal lengths keep each start color paired
        // with its end color.
        if(startColors.length != endColors.length) {
            throw new IllegalStateException("Pie sector color arrays have different lengths");
        }

    }
}
