package com.talrarex.PZ.util.objects;

import java.util.List;
import java.util.Map;

/**
 * Wynik wlasnej klasy zapisu modulu PZ (saveClass): czy sie udalo, komunikat bledu i, gdy klasa
 * zmienila dane tabeli, nowe dane.
 */
public class CustomSaveResult
{
	private boolean success;
	private String errorMessage;
	private boolean attachedDataChanged;
	private List<Map<String, String>> attachedData;

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public boolean isAttachedDataChanged()
	{
		return attachedDataChanged;
	}

	public List<Map<String, String>> getAttachedData()
	{
		return attachedData;
	}

	/** Nowe dane tabeli; od tej chwili wynik mowi, ze dane sie zmienily. */
	public void setAttachedData(List<Map<String, String>> attachedData)
	{
		this.attachedData = attachedData;
		this.attachedDataChanged = true;
	}
}
