package com.pelvofen.atg.datasource.testutil;

import com.pelvofen.atg.datasource.meta.DefgenDataSourceMetaData;
import com.pelvofen.atg.util.ConfigException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Source-defs metadata read from built-in definitions, shipped as resources beside this class,
 * instead of from a file in dirdef.
 */
public class DefgenMetaDataMock extends DefgenDataSourceMetaData {

    /** The built-in source definitions. */
    public enum SourceDefs {
        PETSTORE("petstore.def");

        private final String resource;

        SourceDefs(String resource) {
            this.resource = resource;
        }

        BufferedReader open() {
            InputStream in = DefgenMetaDataMock.class.getResourceAsStream(resource);
            if (in == null) {
                throw new ConfigException("Built-in source definitions not found: " + resource);
            }
            return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    public DefgenMetaDataMock(SourceDefs defs) {
        super(defs.open());
    }
}
