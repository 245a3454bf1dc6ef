package com.ibm.team.repository.transport.client;

import java.util.Objects;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Scheduling rule of jobs that need write access to one repository: two write rules of the
 * same repository URL conflict, so such jobs run one at a time.
 */
public class RepositoryJobSchedulingRule implements ISchedulingRule {

	private final String repositoryURL;

	private RepositoryJobSchedulingRule(String repositoryURL) {
		this.repositoryURL = repositoryURL;
	}

	/**
	 * @return the write access rule of the repository
	 */
	public static ISchedulingRule getWriteAccessRule(String repositoryURL) {
		return new RepositoryJobSchedulingRule(repositoryURL);
	}

	public boolean contains(ISchedulingRule rule) {
		return rule == this || isConflicting(rule);
	}

	public boolean isConflicting(ISchedulingRule rule) {
		if (rule == this)
			return true;
		if (rule == null || rule.getClass() != getClass())
			return false;
		RepositoryJobSchedulingRule other = (RepositoryJobSchedulingRule) rule;
		return Objects.equals(repositoryURL, other.repositoryURL);
	}
}
