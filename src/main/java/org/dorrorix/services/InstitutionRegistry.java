package org.dorrorix.services;

import java.util.Map;

import org.dorrorix.services.repository.RepositoryHttpConfig;

/**
 * The tier and local node id of this installation, and the repository settings of each
 * institution, as given by the caller.
 */
public class InstitutionRegistry {

	private final String tier;
	private final String localNodeId;
	private final Map<String, RepositoryHttpConfig> repositoryHttpConfigs;

	/**
	 * @param repositoryHttpConfigs the repository settings by institution URI
	 */
	public InstitutionRegistry(String tier, String localNodeId, Map<String, RepositoryHttpConfig> repositoryHttpConfigs) {
		this.tier = tier;
		this.localNodeId = localNodeId;
		this.repositoryHttpConfigs = repositoryHttpConfigs;
	}

	public String getTier() {
		return tier;
	}

	public String getLocalNodeId() {
		return localNodeId;
	}

	public RepositoryHttpConfig getRepositoryHttpConfig(String institutionURI) {
		return repositoryHttpConfigs.get(institutionURI);
	}
}
