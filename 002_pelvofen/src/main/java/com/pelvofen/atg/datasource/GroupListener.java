package com.pelvofen.atg.datasource;

/**
 * A sub-interface extending {@link DataSourceListener  } that reports
 * status based on transaction and operation counts, evaluated against
 * the {@code MAX_TRANSOPS } and {@code GROUP_TRANSOPS } settings.
 */
public interface GroupListener extends DataSourceListener {
    /**
     * Each evaluate method returns one of these constants for the condition it checks.
     */
    public enum GROUP_STATUS {
        MAX_TRANSOPS_TRUE, GROUP_TRANSOPS_TRUE, NONE_TRUE;
    }

    /**
     * Evaluate the {@code MAX_TRANSOPS } condition.
     *
     * @return the resulting group status
     */
    GROUP_STATUS evaluateMaxTransOps();

    /**
     * Evaluate the {@code GROUP_TRANSOPS } condition.
     *
     * @return the resulting group status
     */
    GROUP_STATUS evaluateGroupTransOps();

    /**
     * @return the DataSourceListener associated to this listener
     */
    DataSourceListener getDataSourceListener();
}
