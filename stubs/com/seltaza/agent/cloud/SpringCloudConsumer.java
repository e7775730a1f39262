/*
 * STAND-IN: the Spring Cloud consumer agent (bean springCloudConsumer, isSpringCloud=yes) is a
 * Spring Cloud client outside this platform. As AgentImpl.getSpringCloudBean asks, it extends
 * AgentImpl and hands out the Spring beans 005 SpringBootPickOutPointImpl asks for by name:
 * "loadBalancerClient", a LoadBalancerClient (spring-cloud-commons) that looks the service up
 * in the Eureka registry of eurekaRegistryAddress (GET apps/<SERVICE>) and takes its UP
 * instances in turn.
 */
package com.seltaza.agent.cloud;

import com.seltaza.starring.distagent.AgentImpl;
import com.seltaza.starring.respool.ResPool;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.client.loadbalancer.LoadBalancerRequest;

/**
 * SpringCloud消费方代理（替身）：按名称提供SpringCloud的bean，负载均衡从Eureka注册中心取服务实例。
 */
public class SpringCloudConsumer extends AgentImpl {

	/** 注册中心地址，以/结尾 */
	private String registryAddress;

	/**
	 * One counter is shared by every service id, so turns interleave across services, whereas
	 * Spring Cloud's round-robin balancer keeps a position per service.
	 */
	private final AtomicInteger next = new AtomicInteger();

	private final LoadBalancerClient loadBalancerClient = new LoadBalancerClient() {

		@Override
		public ServiceInstance choose(String serviceId) {
			List<ServiceInstance> instances = instances(serviceId);
			if (instances.isEmpty()) {
				return null;
			}
			return instances.get(Math.floorMod(next.getAndIncrement(), instances.size()));
		}

		@Override
		public <T> T execute(String serviceId, LoadBalancerRequest<T> request) throws IOException {
			ServiceInstance instance = choose(serviceId);
			if (instance == null) {
				throw new IllegalStateException("No instances available for " + serviceId);
			}
			return execute(serviceId, instance, request);
		}

		@Override
		public <T> T execute(String serviceId, ServiceInstance serviceInstance, LoadBalancerRequest<T> request)
				throws IOException {
			try {
				return request.apply(serviceInstance);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
		}

		@Override
		public URI reconstructURI(ServiceInstance instance, URI original) {
			try {
				return new URI(instance.isSecure() ? "https" : "http", original.getUserInfo(), instance.getHost(),
						instance.getPort(), original.getPath(), original.getQuery(), original.getFragment());
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}
	};

	/** 启动：取注册中心地址(eurekaRegistryAddress) */
	@Override
	public void startAgent(String ip, String port) {
		String address = ResPool.configMap.get("eurekaRegistryAddress");
		if (address == null || address.trim().isEmpty()) {
			throw new IllegalStateException("eurekaRegistryAddress is not set");
		}
		address = address.trim();
		registryAddress = address.endsWith("/") ? address : address + "/";
	}

	@Override
	public Object getSpringCloudBean(String name) {
		return "loadBalancerClient".equals(name) ? loadBalancerClient : null;
	}

	/** 注册中心中该服务状态为UP的实例；服务未注册时为空 */
	private List<ServiceInstance> instances(String serviceId) {
		List<ServiceInstance> list = new ArrayList<ServiceInstance>();
		HttpURLConnection conn = null;
		try {
			// The registry is queried over HTTP on every choose, unlike the Eureka client, which
			// serves lookups from a registry copy it refreshes periodically.
			conn = (HttpURLConnection) new URL(registryAddress + "apps/" + serviceId.toUpperCase()).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestProperty("Accept", "application/xml");
			if (conn.getResponseCode() != 200) {
				return list;
			}
			String xml;
			try (InputStream in = conn.getInputStream()) {
				xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			for (Element instance : DocumentHelper.parseText(xml).getRootElement().elements("instance")) {
				if (!"UP".equals(instance.elementTextTrim("status"))) {
					continue;
				}
				// Instances are always built as non-secure on the plain port, with securePort
				// ignored, so reconstructURI always produces http.
				list.add(new DefaultServiceInstance(serviceId, instance.elementTextTrim("ipAddr"),
						Integer.parseInt(instance.elementTextTrim("port")), false));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Eureka look-up of " + serviceId + " at " + registryAddress + " failed", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return list;
	}
}
