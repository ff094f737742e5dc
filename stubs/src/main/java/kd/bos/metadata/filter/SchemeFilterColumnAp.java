// Stand-in for the platform's SchemeFilterColumnAp: a filter column of a filter scheme.
package kd.bos.metadata.filter;

public class SchemeFilterColumnAp extends FilterColumnAp {
}
