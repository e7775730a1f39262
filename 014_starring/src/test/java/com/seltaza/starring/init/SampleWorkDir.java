package com.seltaza.starring.init;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * 测试用工作目录: 把随主代码提供的示例工作目录(work/)复制到 dst，再把 overlay 目录(测试资源)下的文件按相同
 * 相对路径覆盖或加入，供以本目录启动平台的测试使用(JAVAWORKDIR 须在 SysDef 类加载前设置)。
 */
public final class SampleWorkDir {

	private SampleWorkDir() {
	}

	public static void copy(Path dst, Path overlay) throws IOException {
		copyTree(new File("work").toPath(), dst);
		if (overlay != null) {
			copyTree(overlay, dst);
		}
	}

	private static void copyTree(Path src, Path dst) throws IOException {
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = dst.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
