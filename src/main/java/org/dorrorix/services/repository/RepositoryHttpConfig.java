package org.dorrorix.services.repository;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

/**
 * The base URL of an institution's repository and the account that search uses on it.
 */
public class RepositoryHttpConfig {

	/**
	 * The repository's services, by their path below the base URL.
	 */
	public enum RepositoryLocale {
		HARVEST_URL("/harvest");

		private final String path;

		RepositoryLocale(String path) {
			this.path = path;
		}
	}

	private final String repositoryUrl;
	private final String searchUsername;
	private final String searchPassword;

	public RepositoryHttpConfig(String repositoryUrl, String searchUsername, String searchPassword) {
		this.repositoryUrl = repositoryUrl;
		this.searchUsername = searchUsername;
		this.searchPassword = searchPassword;
	}

	public String getSearchUsername() {
		return searchUsername;
	}

	public String getSearchPassword() {
		return searchPassword;
	}

	public String getFullRepositoryUrl(RepositoryLocale locale) {
		return repositoryUrl + locale.path;
	}

	/**
	 * @return a client that sends the credentials with basic authentication on every request
	 */
	public static HttpClient createHttpClient(String username, String password) {
		HttpClient client = new HttpClient();
		client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
		client.getParams().setAuthenticationPreemptive(true);
		return client;
	}
}
