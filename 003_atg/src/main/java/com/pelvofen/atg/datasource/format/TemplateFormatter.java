package com.pelvofen.atg.datasource.format;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.TxOpMode;
import com.pelvofen.atg.datasource.adapt.Op;
import com.pelvofen.atg.datasource.adapt.Tx;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.GGException;
import com.pelvofen.atg.util.template.MethodInvocationException;
import com.pelvofen.atg.util.template.TemplateLanguage;
import com.pelvofen.atg.util.template.TemplateLanguageType;

import java.io.PrintWriter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate output based on a fully custom template file using the
 * template language chosen by the file's suffix.
 */
public class TemplateFormatter extends DsFormatterAdapter {
    private static final Logger logger = LoggerFactory.getLogger(TemplateFormatter.class);
    private final TemplateLanguage engine;
    private final String templateFileName;

    /**
     * Error message for invocation on template method while in OPERATION mode.
     */
    private static final String USING_OP_MODE_BUT_SUGGEST_TX_MODE = ".  Check that the called method exists and " +
            "has the correct number of arguments.  If the template processes whole transactions (rather than " +
            "processing individual operations), then the formatter should be set to 'transaction mode'. " +
            "(Formatter is in 'operation' mode.)";
    private static final String USING_TX_MODE_BUT_SUGGEST_OP_MODE = ".  Check that the called method exists and " +
            "has the correct number of arguments.  If the template is for processing individual operations " +
            "(rather looping through a whole transactions), then the formatter should be set to 'operation mode'. " +
            "(Formatter is in 'transaction' mode.)";

    /**
     * Construct the formatter for with the given path to the template file and with
     * the TxOpMode set for "op".  The operations will be mapped into a context for the template.
     * @param pathToTemplate a string for the path to the appropriate template file.
     */
    public TemplateFormatter(String pathToTemplate) {
        // Starts in operation mode. The mode can still be changed later through the inherited
        // adapter.
        super(TxOpMode.op);

        this.templateFileName = pathToTemplate;
        // The engine is chosen by the file name suffix. An unknown suffix fails here with a
        // ConfigException, and the error log lists every valid suffix.
        if (! TemplateLanguageType.isValidTemplate(templateFileName)) {
            String msg ="Unable to find a template engine for template file: "+templateFileName+
                    ". Valid template types are determined by filename suffix; valid options: ";
            for (TemplateLanguageType t : TemplateLanguageType.values()) {
                msg += t.getDesc()+", ";
            }
            logger.error(msg);
            throw new ConfigException("Unable to find template language engine for file: "+templateFileName);
        }
        engine = TemplateLanguageType.getEngine(templateFileName);
    }


    /**
     * Do the initial configuration of the template engine: disable the framework's
     * header and footer, check that an engine is present and initialize it with the
     * configuration's properties.
     *
     * @param conf The DS Configuration to pass into the properties for the template engine.
     * @param meta The metadata for the context
     */
    @Override
    public void init(DsConfiguration conf, DsMetaData meta) {
        // The framework's header and footer are turned off because the template itself is expected
        // to produce any header and footer text.
        super.init(conf, meta);

        // Presume that if we can use the engine, then we will (most of the time), use it for head and foot
        super.setUseFooter(false);
        super.setUseHeader(false);

        // Guards against the engine lookup returning nothing for a name that passed the suffix
        // check. Without an engine the formatter cannot run, so configuration fails.
        if (this.engine == null) {
            String msg ="Template Engine not configured for template.";
            if (templateFileName != null && templateFileName.length() > 0)
                msg += " Unable to find a template engine for template file: "+templateFileName;
            logger.warn(msg);
            throw new ConfigException(msg);
        }
        // The engine receives all configuration properties before any context is loaded.
        engine.init(conf.getProperties());
    }

    /**
     * Do nothing...Subclasses can do writes here.
     *
     * @param output a stream to write the output to; the framework already manages connecting out to a file or
     *               socket, closing when finished, etc.
     */
    @Override
    public void header(PrintWriter output) {
    }

    /**
     * Do nothing...subclasses can do writes here.
     * @param output a stream to write the output to; the framework already manages connecting out to a file or
     *               socket, closing when finished, etc.
     */
    @Override
    public void footer(PrintWriter output) {
    }

    /**
     * In transaction mode the context is loaded here and again in formatTx. The template itself is
     * only applied in endTx, so each transaction produces one rendering.
     */
    @Override
    public void beginTx(DsTransaction tx, DsMetaData meta, PrintWriter output) {
        loadContext( tx, meta);
    }

    public void formatTx(DsTransaction transaction, DsMetaData meta, PrintWriter output) {
        loadContext( transaction, meta);
    }

    /**
     * Given the current tx and metadata, load the context to use for the formatting.
     */
    private void loadContext(DsTransaction transaction, DsMetaData dbMeta) {
        // Shared by both modes. It publishes transaction-level variables: tx, xid, position,
        // dbmeta, transaction, operations, numops, startpos and endpos.
        Tx tx = new Tx(transaction, dbMeta, getConfig());
        List<DsOperation> operations = transaction.getOperations();
        int numOps = operations.size();

        String startPos = tx.getStartPos();
        String endPos = tx.getEndPos();

        engine.put( "tx", tx);
        engine.put( "xid", tx.getXid());
        engine.put( "position", tx.getPosition());

        // Prep the input variables for the template
        engine.put( "dbmeta", dbMeta);
        engine.put( "transaction", transaction);
        engine.put( "operations", operations);
        engine.put( "numops", numOps);
        engine.put( "startpos", startPos);
        engine.put( "endpos", endPos);
    }

    /**
     * In transaction mode, renders the template once per transaction, using the context loaded by beginTx/formatTx.
     */
    @Override
    public void endTx(DsTransaction tx, DsMetaData meta, PrintWriter output) {
        if (this.isOperationMode()) return;
        if (logger.isDebugEnabled()) logger.debug("Formatting TX using Velocity Template, " +
                templateFileName+", context="+ engine+", tx="+tx);
        try {
            engine.apply( output);
        }
        catch (MethodInvocationException ex) {
            String msg = ex.getMessage();
            msg += this.isOperationMode() ? TemplateFormatter.USING_OP_MODE_BUT_SUGGEST_TX_MODE :
                    TemplateFormatter.USING_TX_MODE_BUT_SUGGEST_OP_MODE;
            logger.error(msg);
            throw new GGException( msg, ex);
        }
        catch (ConfigException e) {
            throw e;  // pass through.
        }
    }

    /**
     * In operation mode each operation renders the template on its own. The transaction variables
     * are reloaded first, then "operation" (raw) and "op" (adapter) are added.
     */
    public void formatOp(DsTransaction transaction, DsOperation operation, TableMetaData meta, PrintWriter output) {
        // Uses the metadata held by the formatter, because formatOp is not given a DsMetaData.
        loadContext(transaction, getMetaData());
        Op op = new Op( operation, meta, getConfig() );

        engine.put("operation", operation);
        engine.put("op", op);

        try {
            engine.apply( output);
        }
        catch (MethodInvocationException ex) {
            String msg = ex.getMessage();
            msg += this.isOperationMode() ? TemplateFormatter.USING_OP_MODE_BUT_SUGGEST_TX_MODE :
                    TemplateFormatter.USING_TX_MODE_BUT_SUGGEST_OP_MODE;
            logger.error(msg);
            throw new GGException( msg, ex);
        }
        catch (ConfigException e) {
            throw e;  // pass through.
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName()+"( "+ templateFileName +" )";
    }

    @Override
    public String getDescription() {
        return this.getClass().getSimpleName()+"( "+ templateFileName +" )";
    }

}
