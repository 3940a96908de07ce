import re,sys,subprocess
for it in range(15):
    r=subprocess.run(['mvn','-q','-B','dependency:copy-dependencies','-DoutputDirectory=target/deps','-DincludeScope=test'],capture_output=True,text=True)
    out=r.stdout+r.stderr
    if r.returncode==0: print('resolved'); break
    m=re.search(r'The following artifacts could not be resolved: (.*?): (?:Could not find|\S+ was not found)',out)
    if not m: print(out[-3000:]); break
    bad=[x.strip() for x in m.group(1).split(',')]
    p=open('pom.xml').read()
    names=set()
    for b in bad:
        g,a,t,v=b.split(':')[:4]
        if t!='jar': print('cannot',b); continue
        names.add((g,a))
    print('excluding',names)
    # add exclusions to every aar dependency in <dependencies> (not management)
    head,sep,body=p.partition('</dependencyManagement>')
    def addex(mm):
        dep=mm.group(0)
        ex=re.search(r'<exclusions>(.*?)</exclusions>',dep,re.S)
        cur=ex.group(1) if ex else ''
        for g,a in sorted(names):
            e=f'<exclusion><groupId>{g}</groupId><artifactId>{a}</artifactId></exclusion>'
            if e not in cur: cur+=e
        if ex: return dep.replace(ex.group(0),f'<exclusions>{cur}</exclusions>')
        return dep.replace('</dependency>',f'<exclusions>{cur}</exclusions></dependency>')
    body=re.sub(r'<dependency><groupId>[^<]*</groupId><artifactId>[^<]*</artifactId><version>[^<]*</version><type>aar</type>.*?</dependency>',addex,body)
    # declare directly as aar if missing
    for g,a in sorted(names):
        if f'<artifactId>{a}</artifactId><version>' in body and re.search(rf'<groupId>{re.escape(g)}</groupId><artifactId>{re.escape(a)}</artifactId><version>[^<]*</version><type>aar',body): continue
        mv=re.search(rf'<groupId>{re.escape(g)}</groupId><artifactId>{re.escape(a)}</artifactId><version>([^<]*)</version>',head)
        v=mv.group(1) if mv else None
        if not v: print('no managed version for',g,a); continue
        body=body.replace('    <!-- tests -->',f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>aar</type></dependency>\n    <!-- tests -->')
    open('pom.xml','w').write(head+sep+body)
