package com.talrarex.CUF.util.extension;

import java.util.ArrayList;
import java.util.List;

/**
 * Wiersz wynikow wyszukiwania (searchedData.jsp): wartosci kolumn i link wyboru wiersza.
 */
public class DataInfo {

	private List<String> m_params = new ArrayList<String>();
	private String m_addLink;

	/**
	 * Ustawia wartosc kolumny o podanym numerze (od 0).
	 */
	public void setM_param(String value, int idx) {
		while (m_params.size() <= idx) {
			m_params.add(null);
		}
		m_params.set(idx, value);
	}

	public String getM_param(int idx) {
		return idx < m_params.size() ? m_params.get(idx) : null;
	}

	public List<String> getM_params() {
		return m_params;
	}

	public String getM_addLink() {
		return m_addLink;
	}

	public void setM_addLink(String addLink) {
		m_addLink = addLink;
	}
}
