/*
 * Parses the rules file once, at construction, into allow/deny triples, and builds a Netty rule
 * handler per profile from them on demand. The two enable flags start from node settings and
 * follow dynamic cluster setting updates, so filtering can be switched on or off while running.
 * The rule list stays fixed once the object is built.
 */
package io.zennenex.plugin.doorkeeper.transport.netty3.handler.channel;

import io.zennenex.plugin.doorkeeper.audit.AuditTrailService;
import io.zennenex.plugin.doorkeeper.setting.SecuritySetting;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.ipfilter.IpFilterRule;
import org.jboss.netty.handler.ipfilter.IpFilterRuleHandler;
import org.jboss.netty.handler.ipfilter.IpSubnetFilterRule;

/**
 * Accepts or refuses incoming connections by the rules of ip.filter.config.file, while
 * http.filter.enable (HTTP) or transport.filter.enable (transport profiles) is set. Each rule line
 * reads "allow|deny PROFILE ADDRESS[/PREFIX]", PROFILE being "http", a transport profile name such
 * as "default", or "*"; '#' starts a comment. The first matching rule decides, and a connection no
 * rule matches is accepted. Refused connections are audited.
 */
public class IpFilter {

    public static final String HTTP_PROFILE = "http";

    /**
     * Each entry is {action, profile, address} in file order; the order matters because the first
     * matching rule decides.
     */
    private final List<String[]> rules = new ArrayList<>();
    private final AuditTrailService auditTrailService;
    /**
     * These are volatile because setting updates write them on one thread while channel handlers
     * read them on network threads.
     */
    private volatile boolean httpEnabled;
    private volatile boolean transportEnabled;

    public IpFilter(Settings settings, Path rulesFile, ClusterSettings clusterSettings, AuditTrailService auditTrailService) {
        this.auditTrailService = auditTrailService;
        this.httpEnabled = SecuritySetting.IP_FILTER_ENABLE_HTTP_SETTING.get(settings);
        this.transportEnabled = SecuritySetting.IP_FILTER_ENABLE_TRANSPORT_SETTING.get(settings);
        clusterSettings.addSettingsUpdateConsumer(SecuritySetting.IP_FILTER_ENABLE_HTTP_SETTING, v -> httpEnabled = v);
        clusterSettings.addSettingsUpdateConsumer(SecuritySetting.IP_FILTER_ENABLE_TRANSPORT_SETTING, v -> transportEnabled = v);
        // A missing file is tolerated only while both filters are off at startup; with either one
        // on, construction fails.
        if (Files.exists(rulesFile)) {
            try {
                for (String line : Files.readAllLines(rulesFile, StandardCharsets.UTF_8)) {
                    String rule = line.replaceAll("#.*", "").trim();
                    if (!rule.isEmpty()) {
                        String[] parts = rule.split("\\s+");
                        // A rule needs exactly three whitespace-separated tokens, the first being
                        // lowercase allow or deny; anything else aborts construction, naming the
                        // line and file. The address is not checked at this point.
                        if (parts.length != 3 || !(parts[0].equals("allow") || parts[0].equals("deny"))) {
                            throw new IllegalArgumentException("invalid ip filter rule [" + line + "] in [" + rulesFile + "]");
                        }
                        rules.add(parts);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else if (httpEnabled || transportEnabled) {
            throw new IllegalArgumentException("ip filter rules file [" + rulesFile + "] does not exist");
        }
    }

    /**
     * The handler to put first in a server pipeline of the profile.
     */
    public ChannelHandler handler(String profile) {
        // The handler is rebuilt on every call, and the transports call this per new channel, so
        // an unparsable address surfaces as an IllegalArgumentException when a connection is set
        // up, not at startup.
        List<IpFilterRule> profileRules = new ArrayList<>();
        for (String[] rule : rules) {
            if (rule[1].equals(profile) || rule[1].equals("*")) {
                String address = rule[2].contains("/") ? rule[2] : rule[2] + (rule[2].contains(":") ? "/128" : "/32");
                try {
                    profileRules.add(new IpSubnetFilterRule(rule[0].equals("allow"), address));
                } catch (IOException e) {
                    throw new IllegalArgumentException("invalid ip filter address [" + rule[2] + "]", e);
                }
            }
        }
        boolean http = HTTP_PROFILE.equals(profile);
        return new IpFilterRuleHandler(profileRules) {
            @Override
            protected boolean accept(ChannelHandlerContext ctx, ChannelEvent e, InetSocketAddress address) throws Exception {
                // When the flag for this kind is off, every connection is accepted and the rules
                // are skipped; every profile except "http" follows the transport flag.
                return !(http ? httpEnabled : transportEnabled) || super.accept(ctx, e, address);
            }

            @Override
            protected ChannelFuture handleRefusedChannel(ChannelHandlerContext ctx, ChannelEvent e, InetSocketAddress address) {
                // This only audits the refusal; nothing is written back to the refused peer here.
                auditTrailService.connectionDenied(profile, String.valueOf(address));
                return null;
            }
        };
    }
}
