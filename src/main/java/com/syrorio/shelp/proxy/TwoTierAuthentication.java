package com.syrorio.shelp.proxy;

import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.logging.QuaneVikEventRepository;

import java.security.SecureRandom;

import utils.email.CommonEmailer;

/**
 * Emails a technician a fresh numeric sign-in code, using the group's two tier email template
 * (the server admin uses the admin template). The ${code} or ${authenticationcode} placeholder
 * takes the code.
 */
public class TwoTierAuthentication {

	private static final SecureRandom RANDOM = new SecureRandom();

	public static String sendAuthenticationCode(TechUser user, TechGroup group) throws Exception {
		int length = group != null && group.getTwoTierCodeLength() > 0 ? group.getTwoTierCodeLength() : 6;
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < length; i++) {
			code.append(RANDOM.nextInt(10));
		}
		String subject = Templates.adminTwoTierActivationSubject;
		String body = Templates.adminTwoTierActivationContent;
		if (group != null && !user.isServerAdmin()) {
			subject = group.getTwoTierSubject();
			body = group.getTwoTierBody();
		}
		String[] from = {"${code}", "${authenticationcode}", "${technician}", "${email}", "${username}"};
		String[] to = {code.toString(), code.toString(), user.getDefaultName(), user.getEmail(), user.getLogin()};
		for (int i = 0; i < from.length; i++) {
			subject = subject.replace(from[i], to[i] == null ? "" : to[i]);
			body = body.replace(from[i], to[i] == null ? "" : to[i]);
		}
		CommonEmailer emailer = QuaneVikEventRepository.INSTANCE.getEmailUtil();
		if (emailer == null) {
			throw new Exception("Email is not configured on this server");
		}
		emailer.send(new String[] {user.getEmail()}, subject, body);
		return code.toString();
	}
}
