package com.hp.uca.expert.vp.file;

import com.hp.uca.common.properties.RootDirectory;
import com.hp.uca.expert.vp.exception.ValuePackException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File system side of the value packs. Under the root directory, a value pack ready to deploy is
 * the folder valuepacks/name/version; a deployed one is deploy/name/version, whose subfolders are
 * its scenarios; an undeployed one is archived as archive/name-version.zip.
 */
public final class ValuePackFileAccess{

	/**
	 * static LOGGER
	 */
	private static final Logger log = LoggerFactory.getLogger(ValuePackFileAccess.class);

	/**
	 * No instance.
	 */
	private ValuePackFileAccess(){
	}

	/**
	 * @param name The value pack name
	 * @param version The value pack version
	 * @return the folder of the deployed value pack
	 */
	public static File getDeployDirectory(String name, String version){
		return new File(new File(new File(RootDirectory.getInstance().getRootDirectory(), "deploy"), name), version);
	}

	/**
	 * Copy valuepacks/name/version to deploy/name/version.
	 * @param name The value pack name
	 * @param version The value pack version
	 * @throws ValuePackException when it is not found, already deployed, or cannot be copied
	 */
	public static void deployValuePack(String name, String version) throws ValuePackException{
		final File root = RootDirectory.getInstance().getRootDirectory();
		final Path source = new File(new File(new File(root, "valuepacks"), name), version).toPath();
		final Path target = getDeployDirectory(name, version).toPath();
		if(!Files.isDirectory(source)){
			throw new ValuePackException("Cannot deploy value pack " + name + " " + version + ": no such value pack in " + source, null);
		}
		if(Files.exists(target)){
			throw new ValuePackException("Cannot deploy value pack " + name + " " + version + ": already deployed in " + target, null);
		}
		try(Stream<Path> paths = Files.walk(source)){
			Files.createDirectories(target.getParent());
			for(Path p : paths.collect(Collectors.toList())){
				Files.copy(p, target.resolve(source.relativize(p).toString()));
			}
		}catch(IOException e){
			throw new ValuePackException("Cannot deploy value pack " + name + " " + version + ": " + e, e);
		}
		log.info("Value pack " + name + " " + version + " deployed in " + target);
	}

	/**
	 * Archive deploy/name/version to archive/name-version.zip, then remove it from deploy.
	 * @param name The value pack name
	 * @param version The value pack version
	 * @throws ValuePackException when it is not deployed, or cannot be archived or removed
	 */
	public static void undeployValuePack(String name, String version) throws ValuePackException{
		final Path source = getDeployDirectory(name, version).toPath();
		final File archive = new File(new File(RootDirectory.getInstance().getRootDirectory(), "archive"),
				name + "-" + version + ".zip");
		if(!Files.isDirectory(source)){
			throw new ValuePackException("Cannot undeploy value pack " + name + " " + version + ": not deployed in " + source, null);
		}
		try(Stream<Path> paths = Files.walk(source)){
			final List<Path> all = paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
			Files.createDirectories(archive.getParentFile().toPath());
			try(ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive.toPath()))){
				for(Path p : all){
					if(Files.isRegularFile(p)){
						zip.putNextEntry(new ZipEntry(source.relativize(p).toString().replace(File.separatorChar, '/')));
						Files.copy(p, zip);
						zip.closeEntry();
					}
				}
			}
			for(Path p : all){
				Files.delete(p);
			}
		}catch(IOException e){
			throw new ValuePackException("Cannot undeploy value pack " + name + " " + version + ": " + e, e);
		}
		log.info("Value pack " + name + " " + version + " archived in " + archive + " and removed from " + source);
	}
}
