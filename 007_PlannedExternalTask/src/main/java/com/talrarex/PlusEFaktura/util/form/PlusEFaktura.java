package com.talrarex.PlusEFaktura.util.form;

import java.io.File;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Wtyczka modulu Plus E-faktura (klasa wskazana w pliku konfiguracyjnym, sekcja
 * PlusEFakturaConfiguration, klucz Plugins): ocenia wiadomosc z zalacznikiem i dokłada indeksy
 * dokumentu w postaci "idIndeksu;wartosc".
 */
public interface PlusEFaktura
{
	/** "true", gdy zalacznik wiadomosci ma trafic do archiwum. */
	String analyzeMailContent(Message mail, Set<String> indexes, File attachment) throws MessagingException;

	/** Indeksy zalacznika po zmianach wtyczki. */
	Set<String> setMoreIndexesForFile(Message message, Set<String> indexes, File file) throws MessagingException;
}
