/*
 * Static helpers that take a receiver `self` and call methods on it by built-up name:
 * `search<source>`, `match<sim>` or `link<mapName>`. Per-item results are folded into a fresh `O`
 * with `<<`, or recorded in a fresh `MR` as pairs of weight 1. Each overload without `args` passes
 * null `args` to the full version.
 */
package tellevan

class FuiceMediator {
	
	static O search(Object self , Map args, queries, source) {
		if (queries != null)
			return queries.collect {
				self."search${source}"(args, it)
			}
			.inject(new O()) {total, item-> total << item}
		else {
			// This branch needs `args` with a `userQueries` collection, and flags `userQuery` in
			// the same map that each search call receives.
			args['userQuery'] = 1
			return args.get('userQueries')
			.collect {
				self."search${source}"(args, it)
			}
			.inject(new O()) {total, item-> total << item}
		}
	}
	
	static MR match(Object self , Map args, O Ox, sim) {
		// Self-matching keeps only pairs with `x.id < y.id`, so self-pairs go, and for ids 3 and 5
		// only (3,5) stays.
		self."match${sim}"(args, Ox, Ox)
			.findAll{OI x, OI y, s -> x.id < y.id }		
	}
	
	static MR match(Object self , Map args, Ox, Oy, sim) {
		self."match${sim}"(args, Ox, Oy)
	}
	
	static MR match(Object self, Map args, MR m, sim) {
		// The existing mapping is passed as a fourth argument along with its domain and range.
		self."match${sim}"(args, m.domain(), m.range(), m)
	}
	
	static O traverse(Object self, Map args, obj, mapName) {
		obj.collect {
			self."link${mapName}"(args, it)
		}
		.inject(new O()) {total, item-> total << item}
	}
		
		
	static MR map(Object self, Map args, obj, Closure clos) {
		MR res = new MR()
		obj.each {ox->
			(clos.call(ox)).each {oy-> res.add(ox, oy, 1)}
		}
		res
	}
	
	static MR map(Object self, Map args, obj, String mapName) {
		MR res = new MR()
		obj.each {ox->
			self."link${mapName}"(args, ox).each {oy-> res.add(ox, oy, 1)}
		}
		res
	}
	
	static MR map(Object self, Map args, O obj, MR map) {
		MR res = new MR()
		// Keeps a group only when its key object's `[id, source]` is found in `obj`.
		map.eachGroup{OI o, MR m-> if (obj[[o.id, o.source]]) res << m}
		res
	}
		
	static MR compose(Object self, Map args, MR m1, MR m2) {
		println 'call compose1'
		def closH = args?.get('closH') ?: {x, y-> (x + y)/2.0}
		def closV = args?.get('closV') ?: {it.sum()/it.size()}
		println 'call compose2'
		
		Map m1Grouped = [:]
		// Inverting `m1` groups it by its range objects, so both maps are keyed by the shared
		// middle object's `[id, source]`.
		m1.inverse().eachGroup{OI o, MR m->
			m1Grouped[[o.id, o.source]] = m.range()
		}
			
		println 'call compose3'
		Map m2Grouped = [:]
		m2.eachGroup{OI o, MR m->
			m2Grouped[[o.id, o.source]] = m.range()
		}
		
		println 'call compose4'
		def composeKeys = m1Grouped.keySet()
		// `keySet()` is a view, so `retainAll` also drops the unshared entries from `m1Grouped`.
		composeKeys.retainAll(m2Grouped.keySet())
		println 'call compose4a'

		def res = new MR()
		res.obj << m1.domain()
		res.obj << m2.range()
		println 'call compose4a2'
		// Every `x` and `y` joined through the same middle object gets weight 1, so 2 x's and 3
		// y's give 6 pairs.
		composeKeys.each {key->
			m1Grouped[key].each {x->
				println x
				m2Grouped[key].each {y->
					res.corr[[[x.id, x.source],[y.id, y.source]]] = 1
				}
			}
		}

		res
	}
	
	static MR setAttr(Object self, Map args, MR map, attrName, clos) {
		// Writes each closure result onto the group's key object and returns the same map it was
		// given.
		map.eachGroup{OI k, v-> k.attr[attrName] = clos.call(k, v)}
		return map
	}
	
		
	static O search(Object self , queries, source) {
		this.search(self, null, queries, source)
	}
	
	static MR match(Object self , O Ox, sim) {
		this.match(self, null, Ox, sim)
	}
	
	static MR match(Object self , Ox, Oy, sim) {
		this.match(self, null, Ox, Oy, sim)
	}
	
	static MR match(Object self, MR m, sim) {
		this.match(self, null, m, sim)
	}
	
	static O traverse(Object self, obj, mapName) {
		this.traverse(self, null, obj, mapName)
	}
		
	static MR map(Object self, obj, Closure clos) {
		this.map(self, null, obj, clos)
	}
	
	static MR map(Object self, obj, String mapName) {
		this.map(self, null, obj, mapName)
	}
	
	static MR map(Object self, O obj, MR map) {
		this.map(self, null, obj, map)
	}
		
	static MR compose(Object self, MR m1, MR m2) {
		this.compose(self, null, m1, m2)
	}
	
	static MR setAttr(Object self, MR map, attrName, clos) {
		this.setAttr(self, null, map, attrName, clos)
	}
}
