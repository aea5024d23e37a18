package com.talrarex.PlusEFaktura.util;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksMethods;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.apache.log4j.Logger;

/**
 * Narzedzia modulu Plus E-faktura.
 */
public class PlusEFakturaTools
{
	public static Logger log = Logger.getLogger(PlusEFakturaTools.class);

	/** Czas trwania jako HH:mm:ss.SSS, np. 3723004 ms daje "01:02:03.004". */
	public static String moduleDuration(long ms)
	{
		return String.format("%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}

	/** SHA-1 pliku (40 znakow szesnastkowych). */
	public static String getSHA1Checksum(String path) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(Paths.get(path))))
		{
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/**
	 * Dodaje parametr (o numerze paramNr) zadania zaplanowanego; false, gdy sie nie udalo (pozostale
	 * argumenty opisuja zadanie w dzienniku).
	 */
	public static boolean addParameterForScheduledTask(Long taskId, String value, int paramNr, String className, String methodName,
			String methodOverride, String taskName)
	{
		try
		{
			ScheduledTasksMethods.addScheduledTaskParameter(taskId, paramNr, "java.lang.String", value);
			return true;
		}
		catch (Exception e)
		{
			log.error("Nie dodano parametru " + paramNr + " zadania " + taskName + " (" + className + "." + methodName + "/"
					+ methodOverride + "): " + e.getMessage(), e);
			return false;
		}
	}

	/** Id indeksu o tej nazwie w klasie dokumentow o tej nazwie, "-1" gdy nie ma klasy lub indeksu. */
	public static String GetIndexIdForDocClass(String docClassName, String indexName)
	{
		DBManagement dbm = new DBManagement();
		DocClassTable docClass = dbm.getDocClassByName(docClassName);
		if (docClass == null)
			return "-1";
		IndexTable index = dbm.getIndexByNameInDocClass(docClass.getId().toString(), indexName);
		return index == null ? "-1" : index.getId().toString();
	}
}
