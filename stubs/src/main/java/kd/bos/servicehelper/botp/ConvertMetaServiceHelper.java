// Stand-in for the host platform: conversion rules from metadata/convertrules.json.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import hoststub.Meta;
import kd.bos.entity.botp.ConvertRuleElement;

public class ConvertMetaServiceHelper {
    @SuppressWarnings("rawtypes")
    public static List<ConvertRuleElement> loadRules(String sourceEntity, String targetEntity) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (Map r : Meta.convertRules()) {
            if (sourceEntity.equals(r.get("source")) && targetEntity.equals(r.get("target"))) {
                rules.add(new ConvertRuleElement(String.valueOf(r.get("id")), String.valueOf(r.get("name"))));
            }
        }
        return rules;
    }
}
