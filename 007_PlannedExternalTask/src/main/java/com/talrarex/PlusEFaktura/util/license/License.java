package com.talrarex.PlusEFaktura.util.license;

/**
 * Wgrana licencja modulu: archiwum zip z plikiem licencyjnym, jego suma kontrolna z chwili wgrania
 * lub ostatniej pracy i to, czy wyslano juz powiadomienie o wyczerpywaniu sie limitu.
 */
public class License
{
	private final Long id;
	private String path;
	private String checksum;
	private boolean limitNotification;

	public License(Long id, String path, String checksum, boolean limitNotification)
	{
		this.id = id;
		this.path = path;
		this.checksum = checksum;
		this.limitNotification = limitNotification;
	}

	public Long getId()
	{
		return id;
	}

	public String getPath()
	{
		return path;
	}

	public String getChecksum()
	{
		return checksum;
	}

	public void setChecksum(String checksum)
	{
		this.checksum = checksum;
	}

	public boolean isLimitNotification()
	{
		return limitNotification;
	}

	public void setLimitNotification(boolean limitNotification)
	{
		this.limitNotification = limitNotification;
	}
}
