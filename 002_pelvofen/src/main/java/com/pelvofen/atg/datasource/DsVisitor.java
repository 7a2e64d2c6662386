package com.pelvofen.atg.datasource;

/**
 * A visitor design pattern to make implementing certain operations in Data Source easier.
 *
 */
public interface DsVisitor {
    /**
     * A method to visit a DsOperation class instance.
     * @param op the instance of DsOperation to act on
     */
    void visit(DsOperation op);

    /**
     * A method to visit a DsTransaction class instance.
     * @param tx - DsTransaction instance to act on
     */
    void visit(DsTransaction tx);
}
