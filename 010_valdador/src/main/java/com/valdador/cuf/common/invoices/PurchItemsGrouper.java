/*
 * Splits request row indexes into groups whose ck, rep_line, projekt, klient, brand and
 * product_category values are all equal. Each row is compared only with later rows not yet
 * grouped. Each index therefore ends up in exactly one group, groups come in order of their lowest
 * index, and indexes inside a group rise. For example, key rows A, B, A, B give [[0, 2], [1, 3]].
 */
package com.valdador.cuf.common.invoices;

import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PurchItemsGrouper {

	private static Logger log = Logger.getLogger(PurchItemsGrouper.class);
	
	public List<List<Integer>> getGroups(MatchingContainer invoicesContainer) {
		List<List<Integer>> groups = new ArrayList<>();
		List<Integer> alreadyGrouped = new ArrayList<>();
		// The ck column sets the row count, so the other five columns need at least that many
		// entries.
		int len = invoicesContainer.getPurchItems().get("ck").size();

		for(int i = 0; i < len; i++) {
			log.debug("i rowne " + i);
			if(alreadyGrouped.indexOf(i) == -1) {//jeśli i nie bylo jeszcze dodane do jakiejkolwiek grupy
				List<Integer> newGroup = new ArrayList<>();
				newGroup.add(i);
				alreadyGrouped.add(i);
				for(int j = i + 1; j < len; j++) {
					if(alreadyGrouped.indexOf(j) == -1 
							&& checkRow(i, j, invoicesContainer.getPurchItems())) {
						log.debug("Dodaje " + j + "do grupy" + i);
						newGroup.add(j);
						alreadyGrouped.add(j);
					}
				}
				log.debug("dodaje nowa grupe - nr " + i);
				groups.add(newGroup);
			}
		}
		return groups;		
	}
	
	private boolean checkRow(int i, int j, ListMultimap<String, Object> purchItems) {
		log.debug("Rozmiary:");
		log.debug("CK - " + purchItems.get("ck").size());
		log.debug("rep_line - " + purchItems.get("rep_line").size());
		log.debug("projekt - " + purchItems.get("projekt").size());
		log.debug("klient - " + purchItems.get("klient").size());
		log.debug("brand - " + purchItems.get("brand").size());
		log.debug("product_category - " + purchItems.get("product_category").size());
		// Values are compared with equals, so they must match in both type and content. For
		// example, a Long 5 does not equal an Integer 5.
		return purchItems.get("ck").get(i).equals(purchItems.get("ck").get(j)) 
				&& purchItems.get("rep_line").get(i).equals(purchItems.get("rep_line").get(j)) 
				&& purchItems.get("projekt").get(i).equals(purchItems.get("projekt").get(j))
				&& purchItems.get("klient").get(i).equals(purchItems.get("klient").get(j))
				&& purchItems.get("brand").get(i).equals(purchItems.get("brand").get(j))
				&& purchItems.get("product_category").get(i).equals(purchItems.get("product_category").get(j));
	}
}
