// Run by gmavenplus in generate-sources (see pom.xml). Maven alone can't build an Android app,
// so this step does what the Android build would:
//  1. copies src/main/java less the files named in the property build.excludes;
//  2. puts each AAR's classes on the class path (one merged jar each) and rewrites a copy of its
//     res so that Debian's aapt 1 with the API 29 framework can read it;
//  3. runs aapt: R for the app and com.elvarel.frame, R.txt, and the resource apk Robolectric reads;
//  4. writes each library's R class with the final ids;
//  5. compiles the AIDL interfaces with Debian's aidl;
//  6. makes the kotlin-android-extensions compiler plugin loadable by the unshaded compiler.
import java.nio.file.*
import java.util.zip.*
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.objectweb.asm.*
import org.objectweb.asm.commons.*

def base = project.basedir
def target = new File(project.build.directory)
def gen = new File(target, 'generated-sources')

def run(List cmd, File dir) {
    def p = new ProcessBuilder(cmd.collect { it.toString() }).directory(dir).redirectErrorStream(true).start()
    def out = p.inputStream.text
    if (p.waitFor() != 0) throw new RuntimeException("${cmd[0]} failed:\n$out")
    out
}

// 1. sources
def excludes = (session.userProperties['build.excludes'] ?: project.properties['build.excludes'] ?: '').split(',').collect { it.trim() }.findAll { it }
def srcCopy = new File(project.build.sourceDirectory)
srcCopy.deleteDir()
def javaDir = new File(base, 'src/main/java')
javaDir.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = javaDir.toPath().relativize(f.toPath()).toString().replace('\\', '/')
    if (excludes.any { rel == it || rel.startsWith(it) }) return
    def dest = new File(srcCopy, rel)
    dest.parentFile.mkdirs()
    Files.copy(f.toPath(), dest.toPath())
}

// 2. AARs
def api29 = new HashSet<String>()
run(['aapt', 'dump', 'resources', '/usr/share/android-framework-res/framework-res.apk'], base).eachLine { l ->
    def m = l =~ /spec resource 0x\w+ android:attr\/(\w+): flags=0x40000000/
    if (m) api29 << m[0][1]
}
def aarDir = new File(target, 'aar')
def resDirs = []
def libs = []   // [package, R.txt]
def macros = [:]
def aars = project.artifacts.findAll { it.type == 'aar' }
aars.each { a ->
    def dir = new File(aarDir, "${a.groupId}-${a.artifactId}")
    def merged = new File(aarDir, "${a.groupId}-${a.artifactId}.jar")
    if (!merged.exists() || merged.lastModified() < a.file.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        new ZipFile(a.file).withCloseable { z ->
            z.entries().each { e ->
                if (e.directory) return
                def out = new File(dir, e.name); out.parentFile.mkdirs()
                out.bytes = z.getInputStream(e).bytes
            }
        }
        def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
        def seen = new HashSet()
        new ZipOutputStream(new FileOutputStream(merged)).withCloseable { zos ->
            jars.findAll { it.exists() }.each { j ->
                new ZipFile(j).withCloseable { z ->
                    z.entries().each { e ->
                        if (e.directory || !seen.add(e.name)) return
                        zos.putNextEntry(new ZipEntry(e.name)); zos << z.getInputStream(e); zos.closeEntry()
                    }
                }
            }
        }
    }
    def h = new DefaultArtifactHandler('aar'); h.addedToClasspath = true; h.extension = 'jar'; h.language = 'java'
    a.artifactHandler = h
    a.file = merged
    def manifest = new File(dir, 'AndroidManifest.xml')
    def pkg = manifest.exists() ? (manifest.text =~ /package="([^"]+)"/)[0][1] : null
    if (new File(dir, 'res').exists()) resDirs << new File(dir, 'res')
    if (pkg && new File(dir, 'R.txt').exists()) libs << [pkg, new File(dir, 'R.txt')]
    if (new File(dir, 'res').exists()) new File(dir, 'res').eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (!f.name.endsWith('.xml')) return
        (f.text =~ /(?s)<macro name="(\w+)">(.*?)<\/macro>/).each { macros[it[1]] = it[2].trim() }
    } 
}
def resOut = new File(target, 'aar-res')
def rewritten = []
resDirs.eachWithIndex { File res, int i ->
    def out = new File(resOut, res.parentFile.name)
    rewritten << out
    if (out.exists() && out.lastModified() >= res.lastModified()) return
    out.deleteDir()
    res.eachDir { d ->
        def v = d.name =~ /-v(\d+)/
        if (v && (v[0][1] as int) >= 30) return
        d.eachFile { f ->
            def dest = new File(out, "${d.name}/${f.name}"); dest.parentFile.mkdirs()
            if (!f.name.endsWith('.xml')) { dest.bytes = f.bytes; return }
            def t = f.getText('UTF-8')
            t = t.replaceAll(/(?s)<macro name="\w+">.*?<\/macro>/, '')
            t = t.replaceAll(/@macro\/(\w+)/) { all, n -> macros[n] }
            t = t.replaceAll(/<id name="(\w+)"\s*\/>/, '<item type="id" name="$1"/>')
            t = t.replaceAll(/<id name="(\w+)">\s*<\/id>/, '<item type="id" name="$1"/>')
            t = t.replaceAll(/<dimen name="(\w+)">(-?[\d.]+%)<\/dimen>/, '<item name="$1" type="dimen" format="fraction">$2</item>')
            t = t.replaceAll(/"@id\//, '"@+id/')
            // framework attrs that API 29 lacks
            t = t.replaceAll(/(?s)<attr\b[^>]*?\bname="android:(\w+)"[^>]*?(\/>|>.*?<\/attr>)/) { all, n, rest -> api29.contains(n) ? "<attr name=\"android:$n\"/>" : '' }
            t = t.replaceAll(/(?s)<item\b[^>]*?\bname="android:(\w+)"[^>]*?(\/>|>.*?<\/item>)/) { all, n, rest -> api29.contains(n) ? all : '' }
            t = t.replaceAll(/\s+android:(\w+)="[^"]*"/) { all, n -> (api29.contains(n) || n in ['layout_width', 'layout_height']) ? all : '' }
            t = t.replaceAll(/\?android:(attr\/)?(\w+)/) { all, x, n -> api29.contains(n) ? all : '@null' }
            dest.setText(t, 'UTF-8')
        }
    }
}

// 3. aapt
def rDir = new File(gen, 'r'); rDir.mkdirs()
def symbols = new File(target, 'symbols'); symbols.mkdirs()
def resApk = new File(target, 'app-res.apk')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', new File(base, 'src/main/AndroidManifest.xml'),
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-S', new File(base, 'src/main/res')]
rewritten.each { cmd += ['-S', it] }
if (new File(base, 'src/main/assets').exists()) cmd += ['-A', new File(base, 'src/main/assets')]
cmd += ['--extra-packages', 'com.elvarel.frame', '-J', rDir, '--output-text-symbols', symbols, '-F', resApk]
run(cmd, base)

// 4. library R classes, from each library's R.txt with the final ids
def finalIds = [:]
new File(symbols, 'R.txt').eachLine { l ->
    def p = l.split(' ', 4)
    finalIds["${p[1]} ${p[2]}"] = p[3]
}
def rLib = new File(gen, 'r-libs'); rLib.deleteDir()
def missing = []
libs.findAll { it[0] != 'com.ixrario.smart.dev' && it[0] != 'com.elvarel.frame' }.each { pkg, rtxt ->
    def types = new TreeMap<String, List<String>>()
    def styleables = [:]   // name -> [attrName: frameworkId or null]
    def libLines = rtxt.readLines().collect { it.split(' ', 4) }
    libLines.findAll { it[0] == 'int[]' }.each { styleables[it[2]] = [:] }
    libLines.each { p ->
        if (p[0] == 'int' && p[1] == 'styleable') {
            def sname = styleables.keySet().findAll { p[2].startsWith(it + '_') }.max { it.length() }
            if (sname) {
                def attr = p[2].substring(sname.length() + 1)
                def arr = libLines.find { it[0] == 'int[]' && it[2] == sname }[3].replaceAll(/[{}\s]/, '').split(',')
                styleables[sname][attr] = arr[p[3] as int]
            }
        } else if (p[0] == 'int') {
            def v = finalIds["${p[1]} ${p[2]}"]
            if (v == null) { missing << "$pkg ${p[1]} ${p[2]}"; v = p[3] }
            types.computeIfAbsent(p[1]) { [] } << "public static final int ${p[2]} = $v;"
        }
    }
    styleables.each { sname, attrs ->
        def entries = attrs.collect { attr, libId ->
            def id = attr.startsWith('android_') ? libId : finalIds["attr $attr"]
            if (id == null) { missing << "$pkg attr $attr"; id = libId }
            [attr, Long.decode(id)]
        }.sort { it[1] }
        def body = types.computeIfAbsent('styleable') { [] }
        body << "public static final int[] $sname = { ${entries.collect { String.format('0x%08x', it[1]) }.join(', ')} };"
        entries.eachWithIndex { e, i -> body << "public static final int ${sname}_${e[0]} = $i;" }
    }
    def f = new File(rLib, pkg.replace('.', '/') + '/R.java'); f.parentFile.mkdirs()
    f.text = "package $pkg;\n\npublic final class R {\n" + types.collect { t, ls ->
        "    public static final class $t {\n" + ls.collect { "        $it" }.join('\n') + "\n    }\n" }.join('') + "}\n"
}
if (missing) log.warn("library R symbols without a final id: ${missing.size()}: ${missing.take(20)}")

// 5. AIDL
def aidlSrc = new File(base, 'src/main/aidl')
def aidlOut = new File(gen, 'aidl'); aidlOut.mkdirs()
aidlSrc.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    if (f.name.endsWith('.aidl')) run(['aidl', "-I$aidlSrc", "-o$aidlOut", f], base)
}

// 6. kotlin-android-extensions is built for the embeddable compiler (com.intellij relocated
// under org.jetbrains.kotlin); kotlin-maven-plugin runs the plain one, so relocate it back.
def kaeOut = new File(target, 'kae/kotlin-android-extensions.jar')
if (!kaeOut.exists()) {
    def kaeIn = new File(session.settings.localRepository, "org/jetbrains/kotlin/kotlin-android-extensions/${project.properties['kotlin.version']}/kotlin-android-extensions-${project.properties['kotlin.version']}.jar")
    def prefix = 'org/jetbrains/kotlin/com/intellij/'
    def remapper = new Remapper() {
        String map(String n) { n.startsWith(prefix) ? n.substring('org/jetbrains/kotlin/'.length()) : n }
    }
    kaeOut.parentFile.mkdirs()
    new ZipOutputStream(new FileOutputStream(kaeOut)).withCloseable { zos ->
        new ZipFile(kaeIn).withCloseable { z ->
            z.entries().each { e ->
                if (e.directory) return
                byte[] data = z.getInputStream(e).bytes
                if (e.name.endsWith('.class')) {
                    def cw = new ClassWriter(0)
                    new ClassReader(data).accept(new ClassRemapper(cw, remapper), 0)
                    data = cw.toByteArray()
                } else if (e.name.startsWith('META-INF/services/')) {
                    data = new String(data, 'UTF-8').replace('org.jetbrains.kotlin.com.intellij.', 'com.intellij.').getBytes('UTF-8')
                }
                zos.putNextEntry(new ZipEntry(e.name.replace(prefix, 'com/intellij/'))); zos.write(data); zos.closeEntry()
            }
        }
    }
}

[rDir, rLib, aidlOut, new File(base, 'stubs/android')].each { if (it.exists()) project.addCompileSourceRoot(it.path) }
