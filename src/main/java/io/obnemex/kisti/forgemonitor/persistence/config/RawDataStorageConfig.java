package io.obnemex.kisti.forgemonitor.persistence.config;

/**
 * Database settings. A null value keeps the one written in the MyBatis config.
 */
public class RawDataStorageConfig {
	private String url;
	private String username;
	private String password;

	public RawDataStorageConfig() {
	}

	public RawDataStorageConfig(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

}
