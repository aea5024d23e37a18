package com.valdador.cuf.common.utils.handlers;

/**
 * Something done about an error a component met.
 */
public interface Handler {

    void handle() throws Exception;
}
