/*
 * Contract for components that track data quality as a QualityCode, including per-source quality
 * updates.
 */
package com.garvozo.vision.api.client.components.model;

import com.garvozo.ignition.common.model.values.QualityCode;

public interface QualityMonitor {

    public void setQuality(QualityCode quality);

    public QualityCode getQuality();

    @Deprecated
    public int getDataQuality();

    @Deprecated
    public void setDataQuality(int dataQuality);

    public void updateQuality(String source, QualityCode quality);
}
