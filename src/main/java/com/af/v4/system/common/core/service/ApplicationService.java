/*
 * Decides whether the application runs in production or development from the Spring environment
 * given at construction; the profiles are read again on every call, so nothing is cached.
 */
package com.af.v4.system.common.core.service;

import com.af.v4.system.common.core.enums.EnvType;

import java.util.Arrays;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * 应用信息
 */
@Service
public class ApplicationService {

    private final Environment environment;

    public ApplicationService(Environment environment) {
        this.environment = environment;
    }

    /**
     * 获取运行环境：激活的 profile 含 prod 时为生产环境，否则为开发环境
     */
    public EnvType getEnvType() {
        // Exact, case-sensitive match: active profiles "prod" and "db" give PROD, and no active
        // profile gives DEV.
        return Arrays.asList(environment.getActiveProfiles()).contains("prod") ? EnvType.PROD : EnvType.DEV;
    }
}
