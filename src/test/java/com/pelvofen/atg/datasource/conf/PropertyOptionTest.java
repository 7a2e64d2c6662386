package com.pelvofen.atg.datasource.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelvofen.atg.datasource.conf.PropertyOption.BooleanOption;
import com.pelvofen.atg.datasource.conf.PropertyOption.BrokenTrailOption;
import com.pelvofen.atg.datasource.conf.PropertyOption.DateFormatOption;
import com.pelvofen.atg.datasource.conf.PropertyOption.DateParserOption;
import com.pelvofen.atg.datasource.conf.PropertyOption.MsgDeliveryMode;
import com.pelvofen.atg.datasource.conf.PropertyOption.MsgIdType;
import com.pelvofen.atg.datasource.conf.PropertyOption.MsgQueueOrTopic;
import com.pelvofen.atg.datasource.conf.PropertyOption.MsgSessionMode;
import com.pelvofen.atg.datasource.conf.PropertyOption.Prop;
import com.pelvofen.atg.datasource.conf.PropertyOption.TokenStoreImpl;
import com.pelvofen.atg.util.ConfigException;

import javax.jms.DeliveryMode;
import javax.jms.Session;

import org.junit.Test;

/** The property keys and the options they take, each with one bad value. */
public class PropertyOptionTest {

    @Test
    public void propsHaveKeysAndCheckTheirOptions() {
        assertEquals("gg.handler.%s", Prop.HANDLER.getKey());
        assertTrue(Prop.HANDLER.isValid("file"));
        assertFalse(Prop.HANDLER.isValid("nosuchhandler"));
        assertTrue(Prop.CHECKPOINT_MODE.getOptions().contains("java2cuserexit"));
        assertTrue(Prop.OUTFILE.isValid("anything"));
        assertEquals(Prop.SOURCE.getKey(), Prop.SOURCE.toString());
    }

    @Test
    public void booleanAndBrokenTrailOptions() {
        assertTrue(BooleanOption.find("true").getBoolean());
        assertThrows(ConfigException.class, () -> BooleanOption.find("maybe"));
        assertFalse(BrokenTrailOption.parseOption(null).allowBrokenTrail());
        assertTrue(BrokenTrailOption.parseOption("true").allowRollback());
        assertTrue(BrokenTrailOption.parseOption("ignore").ignoreAndContinue());
        assertThrows(IllegalArgumentException.class, () -> BrokenTrailOption.parseOption("sometimes"));
    }

    @Test
    public void jmsOptionsCarryTheJmsValues() {
        assertEquals(Session.CLIENT_ACKNOWLEDGE, MsgSessionMode.getOption("client").getValue());
        assertEquals(MsgSessionMode.auto, MsgSessionMode.getOption(Session.AUTO_ACKNOWLEDGE));
        assertThrows(ConfigException.class, () -> MsgSessionMode.getOption("often"));
        assertEquals(MsgDeliveryMode.NON_PERSISTENT, MsgDeliveryMode.getOption(DeliveryMode.NON_PERSISTENT));
        assertTrue(MsgQueueOrTopic.isQueue(null));
        assertFalse(MsgQueueOrTopic.isQueue("topic"));
        assertEquals(null, MsgQueueOrTopic.getOption("pipe"));
    }

    @Test
    public void messageIdKindsAndDateOptionsFollowTheValue() {
        assertEquals(MsgIdType.time, MsgIdType.lookup("time"));
        assertEquals(MsgIdType.header, MsgIdType.lookup("cid"));
        assertEquals(MsgIdType.custom, MsgIdType.lookup("com.pelvofen.atg.messaging.id.JmsMsgIdFactory"));
        assertThrows(ConfigException.class, () -> MsgIdType.lookup("nonsense"));
        assertEquals(DateParserOption.trail, DateParserOption.getOption("trail"));
        assertEquals(DateParserOption.pattern, DateParserOption.getOption("yyyy-MM-dd"));
        assertEquals(DateFormatOption.custom, DateFormatOption.getOption("java.text.SimpleDateFormat"));
        assertThrows(ConfigException.class, () -> TokenStoreImpl.getOption("disk"));
        assertThrows(IllegalArgumentException.class, () -> PropertyOption.getOption("x", MsgIdType.values()));
    }
}
