package com.valdador.cuf.xpdl;

import org.springframework.stereotype.Service;

/**
 * The extension's services over process definitions.
 */
@Service
public class XPDLService {
}
