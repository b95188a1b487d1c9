/*
 * Checks CPF and CNS numbers against the ones already accepted, so that the same citizen cannot be
 * saved twice while one form is processed. Both sets belong to the instance, so each form needs
 * its own validator.
 */
package br.gov.bradebex.esus.command.save;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Tells, within one form, whether a citizen's CPF or CNS has already been seen. Blank values never
 * repeat.
 */
public class DuplicateCpfCnsValidator {

	private final Set<String> cpfs = new HashSet<>();
	private final Set<String> cnss = new HashSet<>();

	/**
	 * Checks both numbers before storing either of them. On a duplicate it returns at once and
	 * keeps nothing from the call. For example, after (A, X), the pair (A, Y) is a duplicate and Y
	 * is not kept, so a later (B, Y) is accepted.
	 */
	public boolean isDuplicateCpfCns(String cpf, String cns) {
		if (StringUtils.isNotBlank(cpf) && cpfs.contains(cpf) || StringUtils.isNotBlank(cns) && cnss.contains(cns)) {
			return true;
		}
		if (StringUtils.isNotBlank(cpf)) {
			cpfs.add(cpf);
		}
		if (StringUtils.isNotBlank(cns)) {
			cnss.add(cns);
		}
		return false;
	}
}
