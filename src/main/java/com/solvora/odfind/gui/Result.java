package com.solvora.odfind.gui;

import com.solvora.odfind.ODF;
import com.solvora.odfind.SearchCriteria;

/**
 * Contains a single search result: the matched document, the
 * password that opened it (if any), and the criteria it matched.
 */
final class Result
	{
	/**
	 * password is null when no password was needed.
	 */
	Result(ODF odf, String password, SearchCriteria criteria)
		{
		this.odf = odf;
		this.password = password;
		this.criteria = criteria;
		}

	
	ODF getODF()
		{
		return this.odf;
		}
	
	
	/**
	 * Derived only from the presence of a password.
	 */
	boolean isEncrypted()
		{
		return this.password != null;
		}
	
	
	String getPassword()
		{
		return this.password;
		}
	
	
	SearchCriteria getSearchCriteria()
		{
		return this.criteria;
		}
	
	
	private ODF odf;
	private String password;
	private SearchCriteria criteria;
	}
