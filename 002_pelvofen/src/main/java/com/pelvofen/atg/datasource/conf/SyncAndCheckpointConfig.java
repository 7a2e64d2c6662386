/*
 * Reads the sync-point and checkpoint settings from a DataSourceConfig once, in the constructor,
 * and resolves defaults and the checkpoint mode into final fields. The sync-point timer option,
 * interval and operation count are exposed through getters. getGGConfigMgr turns the resolved
 * checkpoint mode into a GGConfig on its first call and caches it in internalCkptMgr. The
 * disable-checkpoint-file flag is read before the mode and overrides it.
 */
package com.pelvofen.atg.datasource.conf;

import com.pelvofen.atg.datasource.DataSourceConfig;
import com.pelvofen.atg.datasource.GGConfig;
import com.pelvofen.atg.datasource.conf.PropertyOption.CheckPointOption;
import com.pelvofen.atg.datasource.conf.PropertyOption.Prop;
import com.pelvofen.atg.datasource.conf.PropertyOption.SyncPointTimerOption;
import com.pelvofen.atg.userexit.callback.UserExitConfig;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.Units;
import com.pelvofen.atg.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncAndCheckpointConfig {

	private static final Logger logger = LoggerFactory
			.getLogger(SyncAndCheckpointConfig.class);

	/**
	 * Sync-point interval in milliseconds, clamped in the constructor to zero or more.
	 */
	private final long syncpointTime;
	private final int syncpointCount;
	private final SyncPointTimerOption syncPointTimerOption;
	private final CheckPointOption checkPointOption;
	private final String checkPointImpl;
	/**
	 * Not final: getGGConfigMgr fills it lazily and reuses it on later calls.
	 */
	private GGConfig internalCkptMgr;
	private final Boolean no_chkpt;

	public String toString() {
		final String s = getClass().getSimpleName()
				+ ": {"
				+ "syncPointTimerOption="
				+ syncPointTimerOption
				+ ", "
				+ "checkPointOption="
				+ checkPointOption
				+ " "
				+ "(custom checkPointImpl? "
				+ this.checkPointImpl
				+ ", "
				+ "checkPtMgr="
				+ this.internalCkptMgr
				+ "), "
				+

				"syncpointCount="
				+ syncpointCount
				+ ", "
				+

				"syncpointTime="
				+ syncpointTime
				+ ", "
				+

				"no_chkpt? " + no_chkpt + "}";

		return s;
	}

	public SyncAndCheckpointConfig(DataSourceConfig c) {
		// --- Set 'sync-point'
		final String implStr = c.getProperty(Prop.SYNCPOINT_TIMER_IMPL);
		// A missing or invalid timer value falls back to on_event instead of failing.
		final SyncPointTimerOption opt = Prop.SYNCPOINT_TIMER_IMPL
				.isValid(implStr) ? SyncPointTimerOption.valueOf(implStr)
				: SyncPointTimerOption.on_event;

		if (opt == null) {
			throw new ConfigException(
					"Checkpoint option should not be null: "
							+ Prop.SYNCPOINT_TIMER_IMPL.getKey()
							+ " = { "
							+ Convert.listToString(Prop.SYNCPOINT_TIMER_IMPL
									.getOptions()) + " } ");
		}

		syncPointTimerOption = (opt != null ? opt
				: SyncPointTimerOption.on_event);

		// Values without a unit are read as milliseconds; a negative result, e.g. -5, is stored as
		// 0.
		final long t = Convert.parseTime(c.getProperty(Prop.SYNCPOINT_TIMER),
				Units.TIME.ms);
		syncpointTime = Math.max(0, t); // Never negative

		logger.debug("set syncpoint timer to: " + "time="
				+ Convert.formatElapsedTime(syncpointTime) + " " + "(method="
				+ syncPointTimerOption + ") ");

		assert (syncpointTime != -1 && syncPointTimerOption != null);

		syncpointCount = c.getIntProperty(Prop.SYNCPOINT_OP_COUNT);

		// -- Should we disable checkpointing (writing to an external
		// checkpoint-file, to support restart)?

		no_chkpt = Boolean.parseBoolean(c
				.getProperty(Prop.UE_DISABLE_CHECKPOINT_FILE));

		logger.debug("disable checkpoint file? " + no_chkpt + " "

		+ "(" + c.getProperty(Prop.UE_DISABLE_CHECKPOINT_FILE) + ")");

		// -- What type of implementation for internal checkpointing?

		String modeStr = c.getProperty(Prop.CHECKPOINT_MODE);
		// The mode is resolved in this order: the disable flag, then a blank value, then a listed
		// option, and otherwise the value is taken as a Java class name.
		CheckPointOption modeOpt = CheckPointOption.unset; // Default (come back
															// to it later)

		if (no_chkpt) {
			// The disable flag wins over any CHECKPOINT_MODE value, so a flag of "true" yields
			// none even when a mode is set.
			modeOpt = CheckPointOption.none; // Explicitly disable
												// checkpoint-file management

			logger.debug("explicitly disabling checkpointing; "
					+ Prop.UE_DISABLE_CHECKPOINT_FILE.getKey() + " is set to "
					+ no_chkpt);
		} else if (modeStr == null || "".equals(modeStr)) {
			modeOpt = CheckPointOption.unset;

			logger.debug("Checkpoint mode unset, using default: "
					+ Prop.CHECKPOINT_MODE + "=" + modeOpt);
		} else if (Prop.CHECKPOINT_MODE.isValid(modeStr)) {
			modeOpt = CheckPointOption.valueOf(modeStr);

			logger.debug("Checkpoint mode is set: "
					+ Prop.CHECKPOINT_MODE.toString() + "=" + modeOpt);

			// The literal option "java" names no class, so the default implementation's class name
			// is substituted here and later stored in checkPointImpl.
			if (modeOpt == CheckPointOption.java) {
				modeStr = CheckPointOption.getDefaultImpl();
			}
		} else {
			/**
			 * This is the odd case, when the checkpoint "mode" (aka
			 * implementation) is an actual Java impl.
			 */

			modeOpt = CheckPointOption.java; // The configured value is actually
												// the Java imp

			logger.debug("Using custom Java checkpoint implementation: "
					+ Prop.CHECKPOINT_MODE + "=" + modeOpt + ", "

					+ "implementation=\"" + modeStr + "\"");
		}

		checkPointOption = modeOpt;

		// Holds a class name only in java mode and is null for every other option.
		checkPointImpl = (checkPointOption == CheckPointOption.java ? modeStr
				: null);

		// -- Log the result. The user is asking for one thing; we may actually
		// use something else.
		// (Mostly in the 'default' case.)

		logger.debug("Set checkpoint mode: "
				+ Prop.CHECKPOINT_MODE.getKey()
				+ "="
				+ checkPointOption
				+ (checkPointOption == CheckPointOption.java ? " "
						+ "(Implementation: " + checkPointImpl + ")" : ""));
	}

	public synchronized long getSyncpointTime() {
		return syncpointTime;
	}

	public synchronized SyncPointTimerOption getSyncPointTimerOption() {
		return syncPointTimerOption;
	}

	/**
	 * Builds the checkpoint manager on the first call and returns the cached one afterwards;
	 * because the method is synchronized, concurrent first calls create only one manager.
	 */
	public synchronized GGConfig getGGConfigMgr() {

		if (internalCkptMgr != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("returning existing checkpoint mgr: "
						+ internalCkptMgr);
			}

			return internalCkptMgr;
		}

		final String options = Convert.listToString(Prop.CHECKPOINT_MODE
				.getOptions());
		final String setting = Prop.CHECKPOINT_MODE.getKey() + "="
				+ checkPointOption;
		final String info = setting + " (valid options= " + options + ")";

		switch (checkPointOption) {
		// No break: unset falls through to java2cuserexit, so the default manager is a
		// UserExitConfig.
		case unset:
			logger.debug("No implementation of checkpointing interface specified, using default: "
					+ info);

		case java2cuserexit:
			logger.debug("Using native checkpointing implementation: UserExit native C/JNI API: "
					+ info);

			internalCkptMgr = new UserExitConfig();

			break;

		// No break: none falls through to external and gets the same no-op manager.
		case none:
			logger.debug("Checkpointing explicitly disabled. The Java app will not update a checkpoint: "
					+ setting);

		case external:
			logger.info("Checkpointing handled external to the Java application. (If used, the 'C' User-Exit may checkpoint.) "
					+ info);

			// Accepts property and checkpoint calls but only logs them, so callers can use it like
			// a real manager without anything being recorded.
			internalCkptMgr = new GGConfig() {
				{
					logger.debug("creating dummy checkpointing implementation ("
							+ info + ")");
				}

				@Override
				public void setProperty(final String key, final String value) {
					logger.debug("call to set checkpoint property (ignoring; "
							+ setting + "), key=" + key + ", value='" + value
							+ "'");
				}

				// No actual checkpointing
				public int setCheckpoint(long seqno, long rba,
						boolean adpLag) {

					if (logger.isDebugEnabled()) {
						logger.debug("call to update checkpoint (ignoring; "
								+ setting + "), seqno=" + seqno + ", rba="
								+ rba + ", adpLag=" + adpLag);
					}

					return 0;
				}
			};

			break;

		case java:
			// Java mode needs a class name resolved by the constructor; without one no manager can
			// be built.
			if (checkPointImpl == null) {
				throw new ConfigException(
						"Checkpointing implementation is specified as custom Java class, but actual implementation is unset. "
								+ info);
			}

			logger.info("Creating custom implementation for checkpointing from Java app: "
					+ checkPointImpl + " " + "(" + info + ")");

			// Instantiates the named class by reflection; the class must implement GGConfig or the
			// cast fails.
			internalCkptMgr = (GGConfig) Util.newInstance(checkPointImpl);

			logger.debug("Created custom implementation for checkpointing in Java app: "
					+ internalCkptMgr);

			break;

		default:
			final String s = "Unknown checkpointing configuration: " + info;
			logger.error(s);
			throw new ConfigException(s);
		}

		return internalCkptMgr;
	}

	/**
	 * Returns the operation count read as an int in the constructor.
	 */
	public int getSyncpointOpCount() {
		return syncpointCount;
	}
}
