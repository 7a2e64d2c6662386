/*
 * Defines the callbacks a trail data source sends to a listener: init and close bracket its life,
 * group, transaction and operation events carry the current Tx and Op, and status and description
 * are read back as strings.
 */
package com.pelvofen.ga.dtarget;

import com.pelvofen.atg.datasource.adapt.Op;
import com.pelvofen.atg.datasource.adapt.Tx;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.util.Config;

import java.util.EventListener;

public interface DataSourceListener2 extends EventListener {


  void init(Config config);

  void close();

  void groupStart(OpGroup group, Tx currentTx, Op currentOp);

  void groupEnd(OpGroup group, Tx currentTx, Op currentOp);

  void txStarted(Tx txBegin);

  void txEnded(Tx txEnd);

  void txRestarted(Tx restartTransaction);

  void operationAdded(Tx currentTx, Op currentOp);

  void metaDataChanged(TableMetaData newTable, DsMetaData currentMeta);

  String reportStatus();

  String getDescription();

}
