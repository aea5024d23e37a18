package com.valdador.cuf.archive.verification;

import com.valdador.cuf.archive.verification.model.VerificationDefinition;
import com.valdador.cuf.archive.verification.model.VerificationResult;

/**
 * Checks the documents attached to a process against conditions.
 */
public interface DocumentVerifier {

	VerificationResult verifyDocuments(VerificationDefinition verificationDefinition);
}
